package com.evrivel.mobile.eossdk;

import androidx.annotation.AnyThread;

/**
 * Bridge between the overlay and the native SDK.
 * <p>
 * The native SDK drives the overlay through {@link #WidgetManager} and hears back through the
 * static On... calls, which hand each call to the {@link Listener} given to
 * {@link EOSSDK#Init}.
 */
public final class EOSOverlay
{
	public static final EOSOverlayWidgetManager WidgetManager = new EOSOverlayWidgetManager();

	public enum BrowserStatus
	{
		BEGIN_LOAD,
		END_LOAD,
		LOAD_ERROR,
		CLOSED,
		CRASHED
	}

	/**
	 * Implemented by the native SDK to receive the overlay's reports.
	 */
	public interface Listener
	{
		void OnBrowserStatusChange(long InstanceId, long BrowserId, BrowserStatus Status);

		void OnLoadURL(long InstanceId, long BrowserId, boolean bSuccess);

		void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String Result);

		void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String JavascriptData);

		// Domains whose pages may have Javascript evaluated in them.
		String[] GetValidDomains();
	}

	// Set by EOSSDK.Init.
	static volatile Listener CurrentListener = null;

	@AnyThread
	public static void OnBrowserStatusChange(long InstanceId, long BrowserId, BrowserStatus Status)
	{
		CurrentListener.OnBrowserStatusChange(InstanceId, BrowserId, Status);
	}

	@AnyThread
	public static void OnLoadURL(long InstanceId, long BrowserId, boolean bSuccess)
	{
		CurrentListener.OnLoadURL(InstanceId, BrowserId, bSuccess);
	}

	@AnyThread
	public static void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String Result)
	{
		CurrentListener.OnEvaluateJavascriptResult(InstanceId, BrowserId, RequestId, Result);
	}

	@AnyThread
	public static void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String JavascriptData)
	{
		CurrentListener.OnExecuteJavascriptFunction(InstanceId, BrowserId, JavascriptData);
	}

	@AnyThread
	public static String[] GetValidDomains()
	{
		return CurrentListener.GetValidDomains();
	}
}
