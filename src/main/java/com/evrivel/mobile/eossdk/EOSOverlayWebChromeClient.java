package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.PersistableBundle;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Page dialogs, geolocation, permission and file-chooser requests are all logged as errors and
 * never granted.
 */
public final class EOSOverlayWebChromeClient extends WebChromeClient {

  /**
   * Reference to the Activity that the browser is running in.
   */
  private final Activity mActivity;

  /**
   * Used for some basic Toast Messages.
   */
  private Toast mToast = null;

  /**
   * The Overlay that owns this WebChromeClient
   */
  public final EOSOverlayId OverlayId;

  /**
   * Constructs the client for the given activity and overlay.
   *
   * @param activity  The Activity used for launching external URLs.
   * @param overlayId The Overlay that owns this WebChromeClient.
   */
  public EOSOverlayWebChromeClient(Activity activity, EOSOverlayId overlayId) {
    OverlayId = overlayId;
    mActivity = activity;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Forwards the message to EOSLog.OverlayInternal at a matching severity.
   */
  @Override
  public boolean onConsoleMessage(final ConsoleMessage Message) {
    final String OutputMessage = OverlayId + " EOSWebChromeClient, [console] " + EOSLog.Redact(Message.message()) + " at " + Message.lineNumber() + ": " + Message.sourceId();
    // Returning true marks the message as handled, so the WebView does not log it a second time.
    switch (Message.messageLevel()) {
      case ERROR:
        EOSLog.OverlayInternal.Error(OutputMessage);
        break;
      case DEBUG:
        EOSLog.OverlayInternal.Verbose(OutputMessage);
        break;
      case LOG:
      case TIP:
        EOSLog.OverlayInternal.Log(OutputMessage);
        break;
      case WARNING:
        EOSLog.OverlayInternal.Warning(OutputMessage);
        break;
    }
    return true;
  }

  /**
   * {@inheritDoc}
   * <p>
   * When opening URL links to external pages, hand a temporary WebView to the caller that
   * launches the URL in an external browser.
   */
  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    // This WebView is never added to a layout. It exists only to catch the first URL the new
    // window tries to load.
    WebView newWebView = new WebView(view.getContext());
    newWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        try {
          // First try to open it with other web browsers.
          // FLAG_ACTIVITY_NEW_TASK indicates to attempt to present as part of a new task with new history as root.
          // FLAG_ACTIVITY_MULTIPLE_TASK indicates to allow multiple copies of activity in the same task.
          final Intent intent = new Intent().setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK).addCategory(Intent.CATEGORY_BROWSABLE).setData(request.getUrl());
          // Throws ActivityNotFoundException when no app can handle the URL, which falls through
          // to the clipboard fallback below.
          mActivity.startActivity(intent);
        } catch (Exception e) {
          // Suppose user has no installed browsers.
          EOSLog.Eos.Error("Unable to find activity for launching URL. " + e.getMessage());
          final String GrabUrl = request.getUrl().toString();

          // Copy URL to clipboard, as a fallback.
          ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
          if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("epic_url", GrabUrl);
            PersistableBundle extras = new PersistableBundle();
            // ClipDescription.EXTRA_IS_SENSITIVE exists only from API 33. Older versions use the
            // same key as a literal string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false);
            } else {
              extras.putBoolean("android.content.extra.IS_SENSITIVE", false);
            }
            clip.getDescription().setExtras(extras);
            clipboard.setPrimaryClip(clip);
          }

          // Show the URL as a toast on API 32 and below.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            // Cancelling the previous toast keeps repeated failures from stacking toasts.
            if (mToast != null) {
              mToast.cancel();
            }
            mToast = Toast.makeText(view.getContext(), GrabUrl, Toast.LENGTH_LONG);
            mToast.show();
          }
          // The finally block still runs before this return. Here view is the temporary WebView,
          // not the overlay's, so it is destroyed on both paths.
          return false;
        } finally {
          // Always destroy the temporary web view
          view.destroy();
        }
        // Allow the intent to operate.
        return true;
      }
    });

    // Attach the webview to the transport and send back as the message
    final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
    transport.setWebView(newWebView);
    // The transport must hold the new WebView before the message is sent, otherwise the page's
    // window.open gets no window.
    resultMsg.sendToTarget();

    return true;
  }

  @Override
  public void onGeolocationPermissionsHidePrompt() {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsHidePrompt");
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsShowPrompt");
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsAlert");
    // Returning false leaves the alert to the WebView's default handling. The same applies to the
    // other dialog callbacks below.
    return false;
  }

  @Override
  public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsBeforeUnload");
    return false;
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsConfirm");
    return false;
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsPrompt");
    return false;
  }

  @Override
  public void onPermissionRequest(PermissionRequest request) {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequest");
    // Every requested resource is refused, whatever the origin.
    request.deny();
  }

  @Override
  public void onPermissionRequestCanceled(PermissionRequest request) {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequestCanceled");
  }

  @Override
  public void onProgressChanged(WebView webView, int newProgress) {
    EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSWebChromeClient onProgressChanged: " + newProgress + "%");
  }

  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onShowFileChooser");
    // Returning false means no chooser is shown and filePathCallback is never invoked.
    return false;
  }

}
