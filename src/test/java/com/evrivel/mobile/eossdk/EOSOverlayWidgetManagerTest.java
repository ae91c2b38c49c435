/*
 * Tests the widget manager: the Javascript bridge between page and host, ending an overlay, the
 * close button's tap and drag, kept display settings, and touch pass-through by hit box. The
 * bridge tests call GetNextJavascriptCallbackId, OnExecuteJavascriptFunction and
 * InvokeJavascriptCallback in the order the page and host use them.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

public class EOSOverlayWidgetManagerTest extends OverlayTestBase {
  /**
   * The one static manager on EOSOverlay, so its callback id counter carries on between calls.
   */
  private final EOSOverlayWidgetManager manager = EOSOverlay.WidgetManager;

  @Test
  public void bridgeCallReachesTheHostAndItsAnswerResolvesInThePage() {
    EOSOverlayWebView webView = open(null);
    pageStarted(webView, URL);
    EOSOverlayJavascriptInterface bridge =
        (EOSOverlayJavascriptInterface) shadowOf(webView).getJavascriptInterface("eosBridgeJs");

    long callbackId = bridge.GetNextJavascriptCallbackId();
    // Ids come from one counter and rise by one on each call.
    assertEquals(callbackId + 1, bridge.GetNextJavascriptCallbackId());
    bridge.OnExecuteJavascriptFunction(callbackId, "{\"name\":\"buy\"}");
    assertTrue(calls.contains(at("exec {\"name\":\"buy\"}")));

    // The answer's arguments go verbatim into a resolveBridgePromise call with the callbackId and
    // isSuccess, which is then evaluated in the page.
    manager.InvokeJavascriptCallback("[\"ok\",1]", id.InstanceId, callbackId, true);
    assertEquals("window.__eos_detail__.resolveBridgePromise( {\"callbackId\":" + callbackId
        + ",\"isSuccess\":true,\"arguments\":[\"ok\",1]})", lastEvaluated(webView));
  }

  @Test
  public void bridgeAnswersAreRefusedUnlessFirstAndFromTheCallingInstance() {
    EOSOverlayWebView webView = open(null);
    pageStarted(webView, URL);
    // Three ids in order: one no call uses, one called once, and one called twice.
    long unknown = manager.GetNextJavascriptCallbackId();
    long answered = manager.GetNextJavascriptCallbackId();
    long other = manager.GetNextJavascriptCallbackId();
    manager.OnExecuteJavascriptFunction(id, answered, "a");
    manager.OnExecuteJavascriptFunction(id, other, "b");
    manager.OnExecuteJavascriptFunction(id, other, "c");
    // A second call with an id already in use does not reach the native listener.
    assertFalse(calls.contains(at("exec c")));

    // The first answer to a called id, from the calling instance, is the only one accepted.
    manager.InvokeJavascriptCallback("1", id.InstanceId, answered, true);
    String resolved = lastEvaluated(webView);
    // Refused: a second answer to the same id, an answer to an id no call used, and an answer from
    // another instance.
    manager.InvokeJavascriptCallback("2", id.InstanceId, answered, true);
    manager.InvokeJavascriptCallback("3", id.InstanceId, unknown, true);
    manager.InvokeJavascriptCallback("4", id.InstanceId + 1, other, true);
    // The refused answer used the callback up.
    manager.InvokeJavascriptCallback("5", id.InstanceId, other, true);

    // The last evaluated script is still the same string object, so only answer 1 was evaluated
    // and none of the later answers ran.
    assertTrue(resolved.contains("\"arguments\":1}"));
    assertSame(resolved, lastEvaluated(webView));
  }

  @Test
  public void endWebviewRemovesTheOverlayAndReportsClosedOnce() {
    SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    // Adds an accelerometer so the close button has a sensor to listen to. Opening the overlay
    // then registers a listener on it.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    open(null);
    assertFalse(shadowOf(sensors).getListeners().isEmpty());

    // The native SDK makes a new id for each call.
    manager.EndWebview(new EOSOverlayId(id.InstanceId, id.BrowserId), 1);
    // An equal id finds no browser the second time, so nothing more is reported.
    manager.EndWebview(new EOSOverlayId(id.InstanceId, id.BrowserId), 2);

    assertEquals(List.of(at("load true"), at("CLOSED")), calls);
    assertEquals(0, overlayViewCount());
    assertNull(manager.FindBrowser(id));
    // The close button's orientation listener is released with it.
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
  }

  @Test
  public void closeButtonClosesOnATapAndMovesOnADrag() {
    open(null);
    EOSOverlayClosedButton button = only(EOSOverlayClosedButton.class);
    // GetOriginX is the cross's left edge, and HalfSize times two is its width.
    float originX = button.GetOriginX();
    // The cross lies within the screen.
    assertTrue(originX > 0 && originX + button.HalfSize * 2 < button.getWidth());
    // A point 15 pixels inside the cross.
    float x = originX + 15;
    float y = button.GetOriginY() + 15;

    button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
    // Moving 50 left and 20 down counts as a drag. The cross follows by the same offset, and no
    // close is reported.
    button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 50, y + 20));
    button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 50, y + 20));
    assertEquals(originX - 50, button.GetOriginX(), 0.01f);
    assertFalse(calls.contains(at("CLOSED")));

    button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 50, y + 20));
    // A move of 2 pixels between down and up counts as a tap. It closes the overlay and removes
    // its views.
    button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 48, y + 22));
    assertTrue(calls.contains(at("CLOSED")));
    assertEquals(0, overlayViewCount());
  }

  @Test
  public void displaySettingsAreKeptAndDriveTheWebViewsVisibility() {
    EOSOverlayWebView webView = open(null);
    EOSOverlayWebviewDisplaySettings hidden = new EOSOverlayWebviewDisplaySettings();
    hidden.bIsVisible = false;

    assertTrue(manager.SetDisplaySettings(id, hidden));
    idle();
    // The manager keeps the object it was given, not a copy.
    assertSame(hidden, manager.GetDisplaySettings(id));
    // bIsVisible false makes the WebView INVISIBLE rather than GONE.
    assertEquals(View.INVISIBLE, webView.getVisibility());

    // No settings give the defaults, which are visible.
    assertTrue(manager.SetDisplaySettings(id, null));
    idle();
    assertTrue(manager.GetDisplaySettings(id).bIsVisible);
    assertEquals(View.VISIBLE, webView.getVisibility());

    // Returns false for a browser that does not exist.
    assertFalse(manager.SetDisplaySettings(new EOSOverlayId(id.InstanceId, 99), hidden));
  }

  /** Plays the web engine, which takes every touch that reaches it. */
  @Implements(WebView.class)
  public static class ShadowTouchedWebView extends ShadowWebView {
    /**
     * Makes the base onTouchEvent take every touch, so a false from EOSOverlayWebView means it
     * refused the touch itself.
     */
    @Implementation(methodName = "onTouchEvent")
    protected boolean takeTouch(MotionEvent event) {
      return true;
    }
  }

  @Test
  @Config(shadows = ShadowTouchedWebView.class)
  public void touchesOutsideTheHitBoxesPassThrough() {
    EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
    settings.bHitBox = true;
    settings.setHitBox(0, 0, 100, 100);
    EOSOverlayWebView webView = open(settings);
    // The point 50,50 lies inside the 100 by 100 box at the origin, and 150,50 lies outside it.
    assertTrue(webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50)));
    assertFalse(webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 50)));

    // Additional hit boxes replace the hit box.
    settings.addAdditionalHitBoxes(200, 0, 50, 50);
    // The change takes effect without SetDisplaySettings, since the WebView reads the object it
    // was opened with. The point 50,50 in the first box is now refused, and 220,20 in the new 50
    // by 50 box at 200,0 is taken.
    assertFalse(webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50)));
    assertTrue(webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 220, 20)));

    // A hidden overlay and a WebView with no settings take no touch.
    settings.bIsVisible = false;
    manager.SetDisplaySettings(id, settings);
    idle();
    // A hidden overlay refuses even a touch inside an additional hit box.
    assertFalse(webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 220, 20)));
    // A WebView made directly, with no settings given, refuses touches.
    assertFalse(new EOSOverlayWebView(activity, id).onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50)));
  }
}
