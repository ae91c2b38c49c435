package com.evrivel.mobile.eossdk;

import androidx.annotation.UiThread;

/**
 * Receives the page load events of an {@link EOSOverlayWebViewClient}.
 */
public interface EOSOverlayWebViewClientDelegate {

  /**
   * Called when a page starts loading.
   *
   * @param newUrl The URL of the page.
   */
  @UiThread
  void onPageStarted(String newUrl);

  /** Called when a page has finished loading, at progress 100. */
  @UiThread
  void onPageFinished();

  /** Called when the WebView's render process is gone; the WebView can no longer be used. */
  @UiThread
  void onRenderProcessGone();
}
