package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.CallSuper;
import androidx.annotation.RequiresApi;

/**
 * Class that handles messaging for web page load events. The overlays internal state can be deferred
 * according to after page load completes.
 */
class EOSOverlayWebViewClient extends WebViewClient {

  public EOSOverlayWebViewClient(EOSOverlayId InOverlayId, EOSOverlayWebViewClientDelegate InDelegate) {
    OverlayId = InOverlayId;
    Delegate = InDelegate;
  }

  /**
   * The Overlay that owns this web view client.
   */
  public final EOSOverlayId OverlayId;

  /**
   * Delegate notified when a page starts or finishes loading, or the render process is gone.
   */
  private final EOSOverlayWebViewClientDelegate Delegate;

  /**
   * Override shouldOverrideUrlLoading so that window.location.href will be allowed.
   *
   * @return False, always.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Returning false lets this WebView load every navigation itself, including script-driven
    // ones.
    return false;
  }

  @CallSuper
  @Override
  public void onLoadResource(WebView view, final String url) {
    EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebViewClient.onLoadResource, URL: " + EOSLog.Redact(url));
    super.onLoadResource(view, url);
  }

  @CallSuper
  @Override
  public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
    EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayWebViewClient.onPageStarted, URL: " + EOSLog.Redact(url));

    super.onPageStarted(view, url, favicon);

    // The delegate is notified before BEGIN_LOAD is reported, and this happens for every URL.
    Delegate.onPageStarted(url);

    // Send a notification regardless of what URL is being loaded
    EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.BEGIN_LOAD);
  }

  @CallSuper
  @Override
  public void onPageFinished(final WebView view, final String url) {
    EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayWebViewClient.onPageFinished, URL: " + EOSLog.Redact(url));

    super.onPageFinished(view, url);
    final int NewProgress = view.getProgress();
    // onPageFinished can fire while loading is still under way. END_LOAD and the delegate call
    // happen only once progress reports 100.
    if (NewProgress >= 100) {
      EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.END_LOAD);
      Delegate.onPageFinished();
    }
  }

  /**
   * This will inform the EOSOverlay that an error during the page load occurred.
   */
  @CallSuper
  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // The error code and description are redacted, and isForMainFrame decides below whether the
    // failure is reported.
    EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWebViewClient.onReceivedError, IsMainFrame: " + request.isForMainFrame() + ", Request URL: " + EOSLog.Redact(request.getUrl().toString()) + ", Error Code: " + EOSLog.RedactInt(error.getErrorCode()) + ", Error: " + EOSLog.Redact(error.getDescription().toString()));
    super.onReceivedError(view, request, error);
    // Subresource failures are only logged. Only a main-frame failure changes the browser status.
    if (request.isForMainFrame()) {
      EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
    }
  }

  /**
   * This will inform the EOSOverlay that an error during the page load occurred.
   */
  @CallSuper
  @Override
  public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onReceivedHttpError, IsMainFrame: " + request.isForMainFrame() + ", Request URL: " + EOSLog.Redact(request.getUrl().toString()) + ", Error Status Code: " + EOSLog.RedactInt(errorResponse.getStatusCode()) + ", Error: " + EOSLog.Redact(errorResponse.getReasonPhrase()));
    super.onReceivedHttpError(view, request, errorResponse);
    // As with onReceivedError, only main-frame HTTP errors report LOAD_ERROR.
    if (request.isForMainFrame()) {
      EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
    }
  }

  /**
   * Handles encountering an SSL Error. Does not allow bypassing the error.
   */
  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onReceivedSslError, URL: " + EOSLog.Redact(error.getUrl()) + ", Primary Error: " + EOSLog.RedactInt(error.getPrimaryError()) + ", Error: " + EOSLog.Redact(error.toString()));
    // Cancelling stops the load, and proceed is never called, so certificate errors cannot be
    // bypassed.
    handler.cancel();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Only available from API 26+
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  @Override
  @CallSuper
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onRenderProcessGone, Browser termination unexpected. Sending crashed status, Detail: " + EOSLog.Redact(detail.toString()) + ", " + (detail.didCrash() ? "Unexpected crash" : "OOM"));
    super.onRenderProcessGone(view, detail);
    Delegate.onRenderProcessGone();
    // Returning true keeps the app process alive, but this WebView can no longer be used. The
    // delegate is expected to discard it.
    return true;
  }
}
