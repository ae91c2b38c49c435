package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the native SDK: starts the SDK on a real Activity and records what reaches its Listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class OverlayTestBase {
  static final String URL = "https://store.example.com/page";

  // Static state lives on between tests of one run, so each test takes its own instance id.
  private static final AtomicLong NextInstanceId = new AtomicLong(100);
  private static final String[] VALID_DOMAINS = {"", "example.com"};

  Activity activity;
  EOSOverlayId id;
  final List<String> calls = new ArrayList<>();

  @Before
  public void startSdk() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    id = new EOSOverlayId(NextInstanceId.incrementAndGet(), 7);
    EOSSDK.Init(activity, new EOSOverlay.Listener() {
      @Override
      public void OnBrowserStatusChange(long InstanceId, long BrowserId, EOSOverlay.BrowserStatus Status) {
        calls.add(InstanceId + ":" + BrowserId + " " + Status);
      }

      @Override
      public void OnLoadURL(long InstanceId, long BrowserId, boolean bSuccess) {
        calls.add(InstanceId + ":" + BrowserId + " load " + bSuccess);
      }

      @Override
      public void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String Result) {
        calls.add(InstanceId + ":" + BrowserId + " result " + RequestId + " " + Result);
      }

      @Override
      public void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String JavascriptData) {
        calls.add(InstanceId + ":" + BrowserId + " exec " + JavascriptData);
      }

      @Override
      public String[] GetValidDomains() {
        return VALID_DOMAINS;
      }
    });
  }

  /** The call as recorded for this test's overlay. */
  String at(String call) {
    return id.InstanceId + ":" + id.BrowserId + " " + call;
  }

  /** Opens the overlay as the native SDK does and returns its WebView. */
  EOSOverlayWebView open(EOSOverlayWebviewDisplaySettings settings, String... cookies) {
    EOSOverlay.WidgetManager.LoadURL(id, URL, cookies, "init()", settings);
    idle();
    return only(EOSOverlayWebView.class);
  }

  WebViewClient client(EOSOverlayWebView webView) {
    return shadowOf(webView).getWebViewClient();
  }

  /** Plays the web engine: a page on the URL starts loading. */
  void pageStarted(EOSOverlayWebView webView, String url) {
    client(webView).onPageStarted(webView, url, null);
  }

  String lastEvaluated(EOSOverlayWebView webView) {
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /** How many of the overlay's views are still in the window. */
  int overlayViewCount() {
    return views(EOSOverlayWebView.class).size() + views(EOSOverlayLoadingBar.class).size()
        + views(EOSOverlayClosedButton.class).size() + views(EOSOverlayBackground.class).size();
  }

  static MotionEvent touch(int action, float x, float y) {
    return MotionEvent.obtain(0, 0, action, x, y, 0);
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The views of this type that the overlay added to the activity's window. */
  <T extends View> List<T> views(Class<T> type) {
    ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
    List<T> found = new ArrayList<>();
    for (int i = 0; i < root.getChildCount(); i++) {
      if (type.isInstance(root.getChildAt(i))) {
        found.add(type.cast(root.getChildAt(i)));
      }
    }
    return found;
  }

  <T extends View> T only(Class<T> type) {
    List<T> found = views(type);
    return found.size() == 1 ? found.get(0) : null;
  }
}
