/*
 * Tests the chrome client with a page playing the web engine. A link opened in a new window starts
 * an ACTION_VIEW intent for the link, and goes to the clipboard when no app can take the intent. A
 * video capture permission request is denied.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;

public class EOSOverlayWebChromeClientTest extends OverlayTestBase {
  private static final String LINK = "https://help.example.org/terms";

  @Test
  public void linkToANewWindowStartsAViewIntent() {
    followLinkInNewWindow();

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse(LINK), started.getData());
  }

  @Test
  public void linkWithNoAppForItGoesToTheClipboard() {
    // With activity checking on, Robolectric throws ActivityNotFoundException for an intent that
    // no activity resolves, which is the case the clipboard fallback covers.
    shadowOf(activity.getApplication()).checkActivities(true);

    followLinkInNewWindow();

    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void permissionRequestIsDenied() {
    boolean[] denied = {false};
    chromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(URL); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      // Granting fails the test, so only a call to deny lets it pass.
      @Override public void grant(String[] resources) { fail("no permission may be granted"); }
      @Override public void deny() { denied[0] = true; }
    });

    assertTrue(denied[0]);
  }

  private WebChromeClient chromeClient() {
    return shadowOf(open(null)).getWebChromeClient();
  }

  /** Plays the web engine: the page opens a new window, which then loads the link. */
  private void followLinkInNewWindow() {
    WebChromeClient chrome = chromeClient();
    WebView page = only(EOSOverlayWebView.class);
    // onCreateWindow hands the new window's WebView back through this transport, which is carried
    // in a message for the main looper.
    WebView.WebViewTransport transport = page.new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

    // onCreateWindow returns true, and the transport then holds the WebView it made.
    assertTrue(chrome.onCreateWindow(page, false, true, message));
    WebView window = transport.getWebView();
    // The link reaches the new window as a main-frame request through shouldOverrideUrlLoading, as
    // when the new window navigates.
    shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request(LINK, true));
  }
}
