package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

import androidx.annotation.AnyThread;

public final class EOSOverlayJavascriptInterface {

  /**
   * The overlay that owns this javascript interface.
   */
  public final EOSOverlayId OverlayId;


  public EOSOverlayJavascriptInterface(EOSOverlayId overlayId) {
    OverlayId = overlayId;
  }

  /**
   * Determines the desired height of the navigation bar.
   * <p>
   * This is currently hard-coded to 48px tall.
   *
   * @return The desired navigation bar height, as a CSS-friendly string.
   */
  @AnyThread
  @JavascriptInterface
  public String GetNavHeight() {
    // Fixed value that ignores display density. It is returned as a CSS length so the page can use
    // it directly.
    return "48px";
  }

  /**
   * Used to request a unique JavascriptCallbackId that can be used to return the result of an
   * async UE function call.
   * <p>
   * The JavascriptCallbackId is necessary because UE JSON string and Javascript have no formal
   * definition of how to handle the return value of an async UE function.
   *
   * @return A unique JavascriptCallbackId used for executing a UE function.
   * @see #OnExecuteJavascriptFunction
   */
  @AnyThread
  @JavascriptInterface
  public long GetNextJavascriptCallbackId() {
    // Ids come from the shared WidgetManager, not from this instance. The page must fetch one
    // before calling OnExecuteJavascriptFunction and pass it back unchanged.
    final long JavascriptCallbackId = EOSOverlay.WidgetManager.GetNextJavascriptCallbackId();
    EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSJSBridge.GetNextJavascriptCallbackId: , JavascriptCallbackId: " + JavascriptCallbackId);
    return JavascriptCallbackId;
  }

  /**
   * Executes the command supplied by the given JSON string with the specified UE function.
   *
   * @param CallbackId The JavascriptCallbackId as returned by GetNextJavascriptCallbackId.
   * @param JSONString The UE function name and optional arguments, encoded as a JSON string.
   * @see #GetNextJavascriptCallbackId
   */
  @AnyThread
  @JavascriptInterface
  public void OnExecuteJavascriptFunction(long CallbackId, String JSONString) {
    EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayJavascriptInterface.OnExecuteJavascriptFunction: , CallbackId: " + CallbackId + ", JSONString: " + EOSLog.Redact(JSONString));
    // OverlayId is passed along so the async result can be routed back to this overlay's page.
    EOSOverlay.WidgetManager.OnExecuteJavascriptFunction(OverlayId, CallbackId, JSONString);
  }
}
