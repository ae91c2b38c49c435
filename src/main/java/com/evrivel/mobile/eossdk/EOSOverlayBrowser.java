package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for the native WebView.
 *
 * <p>Responsible for creating and managing the Android WebView represented by this BrowserId.
 */
public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate {
  /** Overlay id that corresponds with the application id and browser id. */
  @NonNull public final EOSOverlayId OverlayId;

  /**
   * Native Android WebView used for rendering the navigation UI, and providing a bridge between
   * native and javascript
   */
  @Nullable private EOSOverlayWebView WebView = null;

  /** Background shown behind the WebView. */
  @Nullable private EOSOverlayBackground WebViewBackground = null;

  /**
   * Handles evaluating javascript on the WebView during a queued state until the OnPageStarted has
   * been called. See {@link EOSOverlayWebViewClientDelegate#onPageStarted(String)}.
   */
  private final EOSOverlayEvaluatorJS Evaluator;

  @Nullable private EOSOverlayLoadingBar LoadingBar = null;
  @Nullable private EOSOverlayClosedButton CloseButton = null;

  /** Display settings for this browser. */
  @NonNull
  private final AtomicReference<EOSOverlayWebviewDisplaySettings> DisplaySettings =
      new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());
  /**
   * Tracks whether loading bar should be displayed. Mirrors EOSOverlayWebviewDisplaySettings.bIsVisible.
   */
  private boolean ShouldHaveLoadingBar = false;

  /**
   * Constructor.
   *
   * @param activity The current foreground activity, must not be null.
   * @param overlayId The overlay's unique id, must not be null.
   * @param javaScript JavaScript to execute on page load, must not be null.
   * @param displaySettings Optional display settings; bUseSafeArea applies the window insets to the WebView.
   */
  @UiThread
  public EOSOverlayBrowser(
      @NonNull Activity activity,
      @NonNull EOSOverlayId overlayId,
      @NonNull String javaScript,
      @Nullable EOSOverlayWebviewDisplaySettings displaySettings) {

    EOSLog.OverlayInternal.VeryVerbose(
        overlayId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(javaScript));

    OverlayId = overlayId;

    // The starting point for the webview and loading bar
    @SuppressWarnings({"ConstantConditions", "NullAway"})
    @NonNull
    ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

    WebViewBackground = new EOSOverlayBackground(activity, contentView);

    WebView = new EOSOverlayWebView(activity, overlayId);

    WebView.addJavascriptInterface(new EOSOverlayJavascriptInterface(overlayId), "eosBridgeJs");

    WebView.getSettings()
        .setUserAgentString(
            WebSettings.getDefaultUserAgent(activity) + " " + EOSSDK.EOSUserAgent);

    WebView.getSettings().setJavaScriptEnabled(true);
    WebView.setWebChromeClient(new EOSOverlayWebChromeClient(activity, overlayId));
    WebView.setWebViewClient(new EOSOverlayWebViewClient(overlayId, this));
    WebView.setBackgroundColor(Color.TRANSPARENT);

    WebView.getSettings().setDomStorageEnabled(true);
    WebView.getSettings().setSupportMultipleWindows(true);

    // Disable the WebView's outline shadow.
    WebView.setOutlineProvider(null);

    SetVisibility(WebView, false);
    contentView.addView(
        WebView,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    if (displaySettings != null && displaySettings.bUseSafeArea) {
      ViewCompat.setOnApplyWindowInsetsListener(
          WebView,
          (v, insets) -> {
            Insets windowInsets = insets.getSystemWindowInsets();

            ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = windowInsets.top;
            mlp.bottomMargin = windowInsets.bottom;
            mlp.leftMargin = windowInsets.left;
            mlp.rightMargin = windowInsets.right;

            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
              int GestureHeight = GetNavigationBarHeight(activity, orientation);

              mlp.bottomMargin = Math.max(mlp.bottomMargin, GestureHeight);
            }

            v.setLayoutParams(mlp);
            return insets;
          });
    }

    WebView.invalidate();

    /*
     * Evaluator Purpose
     *
     * The WebView will be created and immediately loaded with javascript code. This can lead to
     * errors if the provided javascript code references any EOS types. This can happen because the
     * WebView has finished loading the page but the URL has not yet been processed.
     */
    Evaluator = new EOSOverlayEvaluatorJS(WebView, overlayId);
    Evaluator.Get().EvaluateJS(0, false, javaScript);

    LoadingBar = new EOSOverlayLoadingBar(activity, contentView);
    LoadingBar.bringToFront();

    try {
      CloseButton = new EOSOverlayClosedButton(activity, contentView, this);
    } catch (Exception e) {
      EOSLog.Overlay.Error(overlayId + " EOSOverlayBrowser close button error " + e);
    }
  }

  private int GetNavigationBarHeight(Context context, int orientation) {
    Resources resources = context.getResources();
    String resourceName =
        orientation == Configuration.ORIENTATION_PORTRAIT
            ? "navigation_bar_height"
            : "navigation_bar_height_landscape";
    int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
    if (resourceId > 0) {
      return resources.getDimensionPixelSize(resourceId);
    }
    return 0;
  }

  /**
   * Destroys the Webview and fires OnBrowserClosed or OnBrowserCrashed event.
   *
   * @param isCrashed Whether the web render process crashed.
   */
  @UiThread
  public boolean EndWebview(boolean isCrashed) {
    if (WebView == null) {
      EOSLog.Overlay.Warning(
          OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
      return false;
    }

    if (LoadingBar != null) {
      LoadingBar.destroy();
      LoadingBar = null;
    }

    if (CloseButton != null) {
      CloseButton.destroy();
      CloseButton = null;
    }

    if (WebViewBackground != null) {
      WebViewBackground.destroy();
      WebViewBackground = null;
    }

    WebView.destroy();
    WebView = null;

    EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + isCrashed);

    EOSOverlay.OnBrowserStatusChange(
        OverlayId.InstanceId,
        OverlayId.BrowserId,
        isCrashed ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);

    return true;
  }

  /**
   * Immediately evaluates the provided javascript or queues the javascript until it is safe to
   * evaluate javascript.
   *
   * @param requestId Token to allow the completion delegate to reference the originating call.
   * @param wantsResult If true, the callback will have the result from evaluating.
   * @param javaScript JavaScript to execute.
   */
  @UiThread
  public boolean EvaluateJS(long requestId, boolean wantsResult, @NonNull String javaScript) {
    EOSLog.OverlayInternal.VeryVerbose(
        OverlayId
            + " EOSOverlayBrowser.EvaluateJS, RequestId: "
            + requestId
            + ", bWantsResult: "
            + wantsResult
            + ", ReadyToEvaluateJavascript: "
            + Evaluator.IsForwarded()
            + ", Javascript: "
            + EOSLog.Redact(javaScript));
    if (WebView == null) {
      EOSLog.Overlay.Warning(
          OverlayId
              + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: "
              + requestId
              + ", bWantsResult: "
              + wantsResult);
      return false;
    }

    return Evaluator.Get().EvaluateJS(requestId, wantsResult, javaScript);
  }

  public float GetDPIScale() {
    if (WebView == null) {
      EOSLog.Overlay.Error("Failed to get DPI scale");
      return Float.NaN;
    }
    return WebView.GetDensity();
  }

  @NonNull
  @AnyThread
  public EOSOverlayWebviewDisplaySettings GetDisplaySettings() {
    return DisplaySettings.get();
  }

  /**
   * Causes a JavaScript callback to trigger with the provided callbackId and arguments.
   *
   * @param argumentsString The javascript arguments.
   * @param callbackId The javascript callback id.
   * @param isSuccess Whether the JSONResult indicates success or failure.
   */
  @UiThread
  public boolean InvokeJavascriptCallback(
      final String argumentsString, long callbackId, boolean isSuccess) {

    EOSLog.OverlayInternal.VeryVerbose(
        OverlayId
            + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: "
            + callbackId
            + ", IsSuccess: "
            + isSuccess
            + ", ArgumentsString: "
            + EOSLog.Redact(argumentsString));

    if (WebView == null) {
      EOSLog.Overlay.Warning(
          OverlayId
              + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: "
              + callbackId);
      return false;
    }

    JSONObject jsonParams = new JSONObject();
    boolean result = false;

    try {
      jsonParams.put("callbackId", callbackId);
      jsonParams.put("isSuccess", isSuccess);

      StringBuilder builder = new StringBuilder();
      builder.append("window.__eos_detail__.resolveBridgePromise( ").append(jsonParams);
      builder.deleteCharAt(builder.length() - 1); // Remove end "}" from the JSONObject.
      builder.append(",\"arguments\":").append(argumentsString).append("}").append(")");

      result = Evaluator.Get().EvaluateJS(-1, false, builder.toString());
    } catch (JSONException e) {
      EOSLog.Overlay.Error(
          OverlayId
              + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: "
              + EOSLog.Redact(e.toString()));
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Loads the desired URL and cookies into the Webview.
   *
   * @param url URL for the WebView to initially load, must not be null.
   * @param cookieStrings Cookies to be set in the WebView, must not be null.
   * @param displaySettings Navigation settings for the WebView, must not be null.
   */
  @UiThread
  public void LoadURL(
      @NonNull String url,
      @NonNull String[] cookieStrings,
      @NonNull EOSOverlayWebviewDisplaySettings displaySettings) {

    EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL");
    EOSLog.OverlayInternal.VeryVerbose(
        OverlayId
            + " EOSOverlayBrowser.LoadURL (Data), URL: "
            + EOSLog.Redact(url)
            + ", Cookies: "
            + EOSLog.Redact(Arrays.toString(cookieStrings)));

    EOSCookies.RemoveAllCookies(
        removeCookiesResult -> {
          if (!removeCookiesResult) {
            EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
            EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
            return;
          }

          EOSCookies.SetCookies(
              url,
              Arrays.asList(cookieStrings),
              setCookiesResult -> {
                if (!setCookiesResult) {
                  EOSLog.Overlay.Error(
                      OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
                  EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
                  return;
                }

                if (WebView == null) {
                  EOSLog.Overlay.Error(
                      OverlayId
                          + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
                  EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
                  return;
                }

                SetDisplaySettings(displaySettings); // SetDisplaySettings must complete
                // before WebView.loadURL

                ShouldHaveLoadingBar = displaySettings.bIsVisible;
                EOSLog.OverlayInternal.Log(
                    OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");
                EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);
                WebView.loadUrl(url);
                if (LoadingBar != null && ShouldHaveLoadingBar) {
                  LoadingBar.showLoadingBar();
                }

                if (CloseButton != null && GetDisplaySettings().bHasCloseButton) {
                  CloseButton.showCloseButton();
                }

                if (WebViewBackground != null
                    && GetDisplaySettings().bHasDarkenedBackground) {
                  WebViewBackground.showBackground();
                }
              });
        });
  }

  /**
   * Sets the display settings for the Webview.
   *
   * @param displaySettings Display settings for the WebView, must not be null.
   */
  @AnyThread
  public void SetDisplaySettings(@NonNull EOSOverlayWebviewDisplaySettings displaySettings) {
    EOSLog.OverlayInternal.VeryVerbose(
        OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + displaySettings);
    DisplaySettings.set(displaySettings);

    FutureTask<Boolean> task =
        new FutureTask<>(
            () -> {
              if (WebView == null) {
                EOSLog.Overlay.Warning(
                    OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
                return Boolean.FALSE;
              }

              SetVisibility(WebView, displaySettings.bIsVisible);

              if (displaySettings.bIsVisible) {
                WebView.bringToFront();
                if (CloseButton != null) {
                  CloseButton.bringToFront();
                }
              }

              ViewCompat.setElevation(WebView, displaySettings.ZIndex);
              if (CloseButton != null) {
                // ZIndex for the CloseButton should be higher than the webview.
                ViewCompat.setElevation(CloseButton, displaySettings.ZIndex + 0.1f);
              }
              return WebView.SetDisplaySettings(displaySettings);
            });

    EOSSDK.GetActivity().runOnUiThread(task);
  }

  /**
   * Updates visibility for the view.
   *
   * @param aView The view to change visibility for, must not be null.
   * @param isVisible The desired visibility for the view.
   */
  @UiThread
  public void SetVisibility(View aView, boolean isVisible) {

    EOSLog.OverlayInternal.VeryVerbose(
        OverlayId + " EOSOverlayBrowser.SetVisibility:" + isVisible);
    if (isVisible) {
      aView.setVisibility(View.VISIBLE);
      aView.setClickable(true);
      aView.setFocusable(true);
      aView.setEnabled(true);
      aView.setFocusableInTouchMode(true);
    } else {
      aView.setVisibility(View.INVISIBLE);
      aView.setClickable(false);
      aView.setFocusable(false);
      aView.setEnabled(false);
      aView.setFocusableInTouchMode(false);
    }
  }

  // Interface methods
  @Override
  @UiThread
  public void onPageFinished() {
    if (LoadingBar != null) {
      LoadingBar.hideLoadingBar();
    }
  }

  @Override
  @UiThread
  public void onPageStarted(String newUrl) {
    Evaluator.Defer();

    Uri uri = Uri.parse(newUrl);
    String host = uri.getHost();
    if (host == null) {
      EOSLog.Overlay.Warning("Unable to parse host from URL: " + newUrl);
      return;
    }
    for (String domain : EOSOverlay.GetValidDomains()) {
      if (domain.isEmpty()) {
        continue;
      }
      if (host.endsWith(domain)) {
        Evaluator.Forward();
        Evaluator.Get().EvaluatePending();
        return;
      }
    }

    EOSLog.Overlay.Warning("Skipping JS Evaluation for domain: " + host);
    // In case we didn't have a valid domain, immediately evaluate as there won't be a full
    // page load
    Evaluator.Get().EvaluatePending();
  }

  @Override
  @UiThread
  public void onRenderProcessGone() {
    EndWebview(true);
  }
}
