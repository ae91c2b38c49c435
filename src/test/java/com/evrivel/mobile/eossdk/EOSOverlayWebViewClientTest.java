/*
 * Tests the load reports of the WebView client. It checks BEGIN_LOAD on page start, END_LOAD and a
 * hidden loading bar only at full progress, and LOAD_ERROR only for main-frame errors. It also
 * checks that SSL errors are cancelled, and that a gone render process is reported as CRASHED and
 * removes the overlay.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class EOSOverlayWebViewClientTest extends OverlayTestBase {
  @Test
  public void pageStartReportsBeginLoadAndOnlyAFullLoadReportsEndLoad() {
    EOSOverlayWebView webView = open(null);
    WebViewClient client = client(webView);

    pageStarted(webView, URL);
    // Progress 60 counts as unfinished, so no END_LOAD is reported and the loading bar stays
    // visible.
    client.onPageFinished(withProgress(60), URL);
    assertEquals(List.of(at("load true"), at("BEGIN_LOAD")), calls);
    assertEquals(View.VISIBLE, only(EOSOverlayLoadingBar.class).getVisibility());

    // At progress 100, END_LOAD follows and the loading bar becomes GONE.
    client.onPageFinished(withProgress(100), URL);
    assertEquals(List.of(at("load true"), at("BEGIN_LOAD"), at("END_LOAD")), calls);
    assertEquals(View.GONE, only(EOSOverlayLoadingBar.class).getVisibility());
  }

  @Test
  public void onlyMainFrameErrorsReportLoadError() {
    EOSOverlayWebView webView = open(null);
    WebViewClient client = client(webView);
    WebResourceError error = new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
    WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);

    // Errors for an image and a script that are not the main frame report nothing, so a missing
    // asset does not mark the page as failed.
    client.onReceivedError(webView, request(URL + "/a.png", false), error);
    client.onReceivedHttpError(webView, request(URL + "/a.js", false), notFound);
    assertFalse(calls.contains(at("LOAD_ERROR")));

    // A network error and an HTTP 404 on the main frame each report LOAD_ERROR, two in all.
    client.onReceivedError(webView, request(URL, true), error);
    client.onReceivedHttpError(webView, request(URL, true), notFound);
    assertEquals(2, Collections.frequency(calls, at("LOAD_ERROR")));
  }

  @Test
  public void sslErrorIsCancelled() {
    EOSOverlayWebView webView = open(null);
    boolean[] cancelled = {false};
    SslErrorHandler handler = new SslErrorHandler() {
      @Override public void proceed() { fail("an SSL error must not be bypassed"); }
      @Override public void cancel() { cancelled[0] = true; }
    };
    SslCertificate certificate = new SslCertificate("store.example.com", "unknown", (Date) null, null);

    // proceed fails the test, so the error must end in cancel.
    client(webView).onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, URL));

    assertTrue(cancelled[0]);
  }

  @Test
  public void goneRenderProcessReportsCrashedAndEndsTheOverlay() {
    EOSOverlayWebView webView = open(null);

    client(webView).onRenderProcessGone(webView, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    });

    // CRASHED is reported with no CLOSED after it, and every overlay view is removed.
    assertEquals(List.of(at("load true"), at("CRASHED")), calls);
    assertEquals(0, overlayViewCount());
  }

  /** A WebView whose load has reached this progress, as the web engine reports it. */
  private WebView withProgress(int progress) {
    // onPageFinished judges completion by the WebView's progress, so getProgress is overridden to
    // set it.
    return new WebView(activity) {
      @Override
      public int getProgress() {
        return progress;
      }
    };
  }
}
