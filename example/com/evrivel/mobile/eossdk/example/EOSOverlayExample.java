/*
 * Example host of the overlay. It stands in for the native SDK and the game that load this code,
 * and, where Robolectric's WebView does nothing, for the web engine: it runs under Robolectric,
 * which plays Android. It is no test and asserts nothing; run it with `mvn -q -Pexample test`.
 */
package com.evrivel.mobile.eossdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSOverlayId;
import com.evrivel.mobile.eossdk.EOSOverlayJavascriptInterface;
import com.evrivel.mobile.eossdk.EOSOverlayWebView;
import com.evrivel.mobile.eossdk.EOSOverlayWebviewDisplaySettings;
import com.evrivel.mobile.eossdk.EOSPreferences;
import com.evrivel.mobile.eossdk.EOSSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric's runner, so the Android classes used below behave as Robolectric plays
 * them, and work posted to the main looper runs only when idle() is called.
 */
@RunWith(RobolectricTestRunner.class)
public class EOSOverlayExample {
  /**
   * The page loaded into the overlay. Its host ends with the one domain GetValidDomains returns,
   * so Javascript may be evaluated in it.
   */
  private static final String URL = "https://overlay.example.com/store";

  /** The native SDK's side: prints every report of the overlay. */
  private static final EOSOverlay.Listener NATIVE_SDK = new EOSOverlay.Listener() {
    @Override
    public void OnBrowserStatusChange(long InstanceId, long BrowserId, EOSOverlay.BrowserStatus Status) {
      System.out.println("OnBrowserStatusChange " + InstanceId + ":" + BrowserId + " " + Status);
    }

    @Override
    public void OnLoadURL(long InstanceId, long BrowserId, boolean bSuccess) {
      System.out.println("OnLoadURL " + InstanceId + ":" + BrowserId + " " + bSuccess);
    }

    @Override
    public void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String Result) {
      System.out.println("OnEvaluateJavascriptResult " + InstanceId + ":" + BrowserId
          + " RequestId " + RequestId + ": " + Result);
    }

    @Override
    public void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String JavascriptData) {
      System.out.println("OnExecuteJavascriptFunction " + InstanceId + ":" + BrowserId + " " + JavascriptData);
    }

    @Override
    public String[] GetValidDomains() {
      // Only a page whose host ends in this domain may have Javascript run in it. The evaluator
      // test shows that a host such as example.com.other.org does not match.
      return new String[] {"example.com"};
    }
  };

  @Test
  public void run() {
    // setup() takes the activity through create, start and resume, so it has a window whose decor
    // view the overlay can add its views to.
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    // Init must come before any WidgetManager call. The overlay's reports go through the listener
    // set here, and EOSLog's redaction asks the application of the activity set here.
    EOSSDK.Init(game, NATIVE_SDK);
    System.out.println("Overlay enabled for next launch: " + EOSPreferences.GetEnabledForNextLaunch());

    EOSOverlayId overlay = new EOSOverlayId(1, 1);
    EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
    // With bHitBox set, the WebView takes touches only inside the box set on the next line, 320 by
    // 240 from the top-left corner. Touches elsewhere pass through to the game.
    settings.bHitBox = true;
    settings.setHitBox(0, 0, 320, 240);
    // The cookie strings are set for the URL before the page loads. The views this call adds
    // appear only once the main looper runs, so idle follows.
    EOSOverlay.WidgetManager.LoadURL(overlay, URL, new String[] {"session=abc", "locale=en"},
        "window.gameName = 'Example';", settings);
    // Runs the work LoadURL posted. Without it the decor view holds no overlay WebView, and
    // findOverlayWebView would throw.
    idle();
    EOSOverlayWebView webView = findOverlayWebView(game);

    // The web engine loads the page.
    WebViewClient engine = shadowOf(webView).getWebViewClient();
    // Robolectric's WebView loads nothing, so the client is called directly. This reports
    // BEGIN_LOAD and lets queued Javascript run on a page of a valid domain.
    engine.onPageStarted(webView, URL, null);
    // END_LOAD is reported only when the WebView passed in reports progress 100. Robolectric's
    // WebView reports no progress, so a WebView whose getProgress returns 100 is passed to make
    // the load count as complete.
    engine.onPageFinished(new WebView(game) {
      @Override
      public int getProgress() {
        return 100;
      }
    }, URL);

    // The evaluation reaches the WebView only after idle. Its result comes back through the
    // callback answered below and is reported to the listener under RequestId 42.
    EOSOverlay.WidgetManager.EvaluateJS(overlay, 42, "document.title");
    idle();
    // Answers as the web engine would, with the result JSON-encoded. The listener then prints
    // "Store" in quotes for RequestId 42.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Store\"");

    // The page calls the host over its bridge, and the host answers.
    EOSOverlayJavascriptInterface bridge =
        (EOSOverlayJavascriptInterface) shadowOf(webView).getJavascriptInterface("eosBridgeJs");
    // Each call returns one more than the last. The page puts the id in its call so that the
    // host's answer can be matched to it.
    long callbackId = bridge.GetNextJavascriptCallbackId();
    // The JSON text reaches the native listener's OnExecuteJavascriptFunction unchanged.
    bridge.OnExecuteJavascriptFunction(callbackId,
        "{\"callbackId\":" + callbackId + ",\"function\":\"GetPlayerName\"}");
    // Only the first answer for a callback id, from the instance that made the call, is used. It
    // is evaluated in the page as a resolveBridgePromise call carrying these arguments.
    EOSOverlay.WidgetManager.InvokeJavascriptCallback("[\"Player One\"]", overlay.InstanceId, callbackId, true);
    idle();
    // Prints the resolveBridgePromise script with this callback id, isSuccess true and arguments
    // ["Player One"].
    System.out.println("Page evaluates: " + shadowOf(webView).getLastEvaluatedJavascript());

    EOSOverlayWebviewDisplaySettings smaller = new EOSOverlayWebviewDisplaySettings();
    smaller.ZIndex = 2;
    smaller.bHasDarkenedBackground = false;
    smaller.bHitBox = true;
    smaller.setHitBox(0, 0, 160, 120);
    // Replaces the kept settings. After idle, GetDisplaySettings returns this same object.
    EOSOverlay.WidgetManager.SetDisplaySettings(overlay, smaller);
    idle();
    System.out.println("Display settings: " + EOSOverlay.WidgetManager.GetDisplaySettings(overlay));
    // The display density, for example 3.0 at xxhdpi. It is NaN for an id with no browser.
    System.out.println("DPI scale: " + EOSOverlay.WidgetManager.GetDPIScale(overlay));

    // Removes the overlay's views and reports CLOSED. A second EndWebview for an equal id reports
    // nothing more.
    EOSOverlay.WidgetManager.EndWebview(overlay, 43);
    idle();
  }

  private static void idle() {
    // Runs the tasks queued on the main looper so far, which is where the overlay's posted work
    // lands.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Searches only the direct children of the decor view and returns the first EOSOverlayWebView
   * among them.
   */
  private static EOSOverlayWebView findOverlayWebView(Activity game) {
    ViewGroup window = (ViewGroup) game.getWindow().getDecorView();
    for (int i = 0; i < window.getChildCount(); i++) {
      if (window.getChildAt(i) instanceof EOSOverlayWebView) {
        return (EOSOverlayWebView) window.getChildAt(i);
      }
    }
    throw new IllegalStateException("the overlay added no WebView");
  }
}
