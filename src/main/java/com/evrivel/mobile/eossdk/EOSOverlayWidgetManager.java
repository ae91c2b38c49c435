/*
 * Tracks one overlay browser per overlay id and routes JavaScript callbacks between native code
 * and those browsers. Two concurrent maps let any thread read or update this state. Creating,
 * ending or driving a browser is wrapped in a FutureTask posted to the activity's UI thread, and
 * the caller returns without waiting for its result. A JavaScript function call first records its
 * callback id against the overlay id and is then forwarded to EOSOverlay. The later reply removes
 * that record, checks the instance id and hands the response to the matching browser.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

// manages overlay browser lifecycle
public final class EOSOverlayWidgetManager
{
	// hash map of instances of browsers
	private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();

	/**
	 * Starts at zero and is shared by all overlays, so the ids handed out run 0, 1, 2 and so on.
	 */
	private final AtomicLong NextJavascriptCallbackId = new AtomicLong();

	// map of CallbackId keys to corresponding OverlayId values
	private final ConcurrentHashMap<Long, EOSOverlayId> CallbackBrowsers = new ConcurrentHashMap<>();

	// Create a new browser, closing any existing one with the same OverlayId
	@NonNull
	@UiThread
	private EOSOverlayBrowser NewBrowser(
		EOSOverlayId						   overlayId,
		String								   URL,
		String								   JavaScript,
		@Nullable EOSOverlayWebviewDisplaySettings PluginSettings)
	{
		// Any existing browser for this id is ended and removed first, so in the usual case
		// RegisterBrowser finds the slot free.
		EOSOverlayBrowser browser = FindBrowser(overlayId);
		if (browser != null)
		{
			EOSLog.Overlay.Warning(
				overlayId + " EOSOverlayWidgetManager.NewBrowser, "
				+ "Received LoadURL request with browser already open. Closing existing browser, "
				+ "URL: " + EOSLog.Redact(URL));

			browser.EndWebview(false);
			UnregisterBrowser(browser);
		}

		browser = new EOSOverlayBrowser(EOSSDK.GetActivity(), overlayId, JavaScript, PluginSettings);

		// If another browser takes the slot in between, the new one is still returned and loaded,
		// but lookups by this id keep finding the other browser.
		if (!RegisterBrowser(browser, overlayId))
		{
			EOSLog.Overlay.Error(overlayId + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
		}
		return browser;
	}

	// Ends the webview and removes the browser from the map, if it exists
	@AnyThread
	public void EndWebview(EOSOverlayId OverlayId, long RequestId)
	{
		// The lookup and teardown run on the UI thread. Nothing reads the task's result, so
		// callers get no signal when the browser is missing.
		FutureTask<Void> task = new FutureTask<>(
			() ->
			{
				EOSOverlayBrowser browser = FindBrowser(OverlayId);
				if (browser == null)
				{
					EOSLog.Overlay.Warning(
						OverlayId + " EOSOverlayWidgetManager.EndWebview, No such browser can be found");
					return null;
				}

				browser.EndWebview(false);
				UnregisterBrowser(browser);
				return null;
			});
		EOSSDK.GetActivity().runOnUiThread(task);
	}

	// Evaluate JavaScript in the browser of this overlay
	@AnyThread
	public void EvaluateJS(EOSOverlayId OverlayId, long RequestId, String JavaScript)
	{
		// The Boolean from the browser becomes the task's result, which nothing reads. A failure
		// shows up only in the log.
		FutureTask<Boolean> task = new FutureTask<>(
			() ->
			{
				EOSOverlayBrowser browser = FindBrowser(OverlayId);
				if (browser == null)
				{
					EOSLog.Overlay.Warning(
						OverlayId + " EOSOverlayWidgetManager.EvaluateJS, "
						+ "Eval JS Failed because no such browser can be found, RequestId: " + RequestId);
					return false;
				}
				return browser.EvaluateJS(RequestId, true, JavaScript);
			});
		EOSSDK.GetActivity().runOnUiThread(task);
	}

	// Get the browser registered for this overlay
	@AnyThread
	@Nullable
	public EOSOverlayBrowser FindBrowser(EOSOverlayId OverlayId)
	{
		return Browsers.get(OverlayId);
	}

	@AnyThread
	public float GetDPIScale(EOSOverlayId OverlayId)
	{
		EOSOverlayBrowser browser = FindBrowser(OverlayId);
		if (browser != null)
		{
			return browser.GetDPIScale();
		}
		EOSLog.Overlay.Error("Failed to get DPI scale for " + OverlayId);
		// NaN signals a missing browser. Callers must test for it with Float.isNaN, because NaN
		// compares unequal to everything, itself included.
		return Float.NaN;
	}

	// Get current displaysettings
	@AnyThread
	@Nullable
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId OverlayId)
	{
		EOSOverlayBrowser browser = FindBrowser(OverlayId);
		if (browser == null)
		{
			EOSLog.Overlay.Warning(
				OverlayId + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
			return null;
		}
		return browser.GetDisplaySettings();
	}

	// Return the current active javascript callback id and increment the atomic for the next one
	@AnyThread
	public long GetNextJavascriptCallbackId()
	{
		return NextJavascriptCallbackId.getAndIncrement();
	}

	@AnyThread
	public void InvokeJavascriptCallback(
		String JavaScriptResponse, long OverlayInstanceId, long JavascriptCallbackId, boolean bWasSuccessful)
	{
		FutureTask<Boolean> task = new FutureTask<>(
			() ->
			{
				// Retrieve the OverlayId for this request, and verify that it still matches
				EOSOverlayId OverlayId = RetrieveOverlayIdForCallback(JavascriptCallbackId);
				// The lookup above has already removed the mapping, so each callback id is
				// answered at most once. A reply that then fails the instance check still uses up
				// the id.
				if (OverlayId == null)
				{
					EOSLog.Overlay.Warning(
						EOSOverlayId.UnknownBrowserIdString(OverlayInstanceId)
						+ "EOSOverlayWidgetManager.InvokeJavascriptCallback, "
						+ "No such callback can be found, CallbackId: " + JavascriptCallbackId);
					return false;
				}

				// Drops replies whose overlay instance differs from the one that made the call.
				// For example, a callback stored for instance 3 but answered with instance 4 is
				// dropped.
				if (OverlayId.InstanceId != OverlayInstanceId)
				{
					EOSLog.Overlay.Warning(
						EOSOverlayId.UnknownBrowserIdString(OverlayInstanceId)
						+ "EOSOverlayWidgetManager.InvokeJavascriptCallback, "
						+ "Mismatch between stored InstanceId and calling InstanceId, "
						+ "Stored OverlayId: " + OverlayId + ", CallbackId: " + JavascriptCallbackId);
					return false;
				}

				EOSOverlayBrowser browser = FindBrowser(OverlayId);
				if (browser == null)
				{
					EOSLog.Overlay.Warning(
						OverlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, "
						+ "No such browser can be found");
					return false;
				}
				return browser.InvokeJavascriptCallback(JavaScriptResponse, JavascriptCallbackId, bWasSuccessful);
			});
		EOSSDK.GetActivity().runOnUiThread(task);
	}

	// Creates a new browser which loads the provided url.
	@AnyThread
	public void LoadURL(
		EOSOverlayId OverlayId, String URL, String[] Cookies, String JavaScript,
		@Nullable EOSOverlayWebviewDisplaySettings PluginSettings)
	{
		if (PluginSettings == null)
		{
			EOSLog.Overlay.Warning(
				OverlayId + " EOSOverlayWidgetManager.LoadURL: "
				+ "no DisplaySettings, creating default ones instead");
		}
		// The default is chosen on the calling thread, so the lambda captures one effectively
		// final object. That same object goes to both the browser constructor and LoadURL.
		EOSOverlayWebviewDisplaySettings NewSettings =
			PluginSettings == null ? new EOSOverlayWebviewDisplaySettings() : PluginSettings;

		FutureTask<Void> task = new FutureTask<>(
			() ->
			{
				NewBrowser(OverlayId, URL, JavaScript, NewSettings).LoadURL(URL, Cookies, NewSettings);
				return null;
			});
		EOSSDK.GetActivity().runOnUiThread(task);
	}

	// Store the callback mapping and forward the Javascript function call to the overlay
	@AnyThread
	public void OnExecuteJavascriptFunction(EOSOverlayId OverlayId, long CallbackId, String JavascriptData)
	{
		// The record must exist before forwarding, because InvokeJavascriptCallback needs it
		// later. A callback id that is already stored returns early, and the call is not
		// forwarded.
		if (!StoreOverlayIdForCallback(OverlayId, CallbackId))
		{
			EOSLog.Overlay.Error(
				OverlayId + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, "
				+ "StoreOverlayIdForCallback failed, CallbackId: " + CallbackId + ", \n"
				+ Log.getStackTraceString(new Exception()));
			return;
		}
		EOSOverlay.OnExecuteJavascriptFunction(
			OverlayId.InstanceId, OverlayId.BrowserId, JavascriptData);
	}

	// Add browser to the map, returns false if a browser was already registered for this OverlayId.
	@AnyThread
	public boolean RegisterBrowser(@NonNull EOSOverlayBrowser browser, EOSOverlayId OverlayId)
	{
		// putIfAbsent checks and inserts atomically, so two threads registering the same id cannot
		// both succeed.
		return Browsers.putIfAbsent(OverlayId, browser) == null;
	}

	// These methods manage and enforce a mapping between JavascriptCallbackIds and OverlayIds
	@AnyThread
	@Nullable
	public EOSOverlayId RetrieveOverlayIdForCallback(long JavascriptCallbackId)
	{
		// Removing the entry rather than reading it makes the mapping one-shot. A second call with
		// the same id returns null.
		return CallbackBrowsers.remove(JavascriptCallbackId);
	}

	// Apply new display settings to the browser of this overlay
	@AnyThread
	public boolean SetDisplaySettings(
		EOSOverlayId OverlayId, @Nullable EOSOverlayWebviewDisplaySettings NewSettings)
	{
		if (NewSettings == null)
		{
			EOSLog.Overlay.Warning(
				OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings: "
				+ "no DisplaySettings, creating default ones instead");
			NewSettings = new EOSOverlayWebviewDisplaySettings();
		}

		// Unlike the methods that post to the UI thread, this runs on the caller's thread. It
		// returns false only when no browser is registered, and null settings are replaced with
		// defaults.
		EOSOverlayBrowser browser = FindBrowser(OverlayId);
		if (browser == null)
		{
			EOSLog.Overlay.Warning(
				OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings, "
				+ "No such browser can be found");
			return false;
		}
		browser.SetDisplaySettings(NewSettings);
		return true;
	}

	@AnyThread
	public boolean StoreOverlayIdForCallback(EOSOverlayId OverlayId, long JavascriptCallbackId)
	{
		// Returns false when the id is already mapped, and the existing overlay id stays in place.
		return CallbackBrowsers.putIfAbsent(JavascriptCallbackId, OverlayId) == null;
	}

	@AnyThread
	public boolean UnregisterBrowser(@NonNull EOSOverlayBrowser browser)
	{
		// Removes the entry by the browser's overlay id, so whichever browser is stored under that
		// key is removed. Returns true only if an entry was present.
		return Browsers.remove(browser.OverlayId) != null;
	}
}
