/*
 * Tests that EvaluateJS waits for a page start on a valid domain and that the result is reported
 * under its request id. It also checks that, once the page has moved to another domain, nothing
 * more runs.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class EOSOverlayEvaluatorJSTest extends OverlayTestBase {
  @Test
  public void evaluateJsWaitsForAPageOnAValidDomainAndReportsTheResult() {
    EOSOverlayWebView webView = open(null);
    EOSOverlay.WidgetManager.EvaluateJS(id, 5, "five()");
    EOSOverlay.WidgetManager.EvaluateJS(id, 6, "six()");
    // Nothing is evaluated before a page has started.
    assertNull(lastEvaluated(webView));

    pageStarted(webView, URL);
    // Starting a page on a valid domain runs the waiting calls, and six() is the last script
    // evaluated.
    assertEquals("six()", lastEvaluated(webView));
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
    assertTrue(calls.contains(at("result 6 42")));

    EOSOverlay.WidgetManager.EvaluateJS(id, 7, "seven()");
    // Once a valid page has started, a new call runs at once without waiting.
    assertEquals("seven()", lastEvaluated(webView));
  }

  @Test
  public void nothingRunsOnAPageOfAnotherDomain() {
    EOSOverlayWebView webView = open(null);
    pageStarted(webView, URL);
    assertEquals("init()", lastEvaluated(webView));

    // Only a suffix counts, and the empty entry of the valid domains matches nothing.
    pageStarted(webView, "https://example.com.other.org/");
    EOSOverlay.WidgetManager.EvaluateJS(id, 5, "five()");

    assertEquals("init()", lastEvaluated(webView));
  }
}
