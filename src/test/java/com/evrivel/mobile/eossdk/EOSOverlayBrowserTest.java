/*
 * Tests how LoadURL builds an overlay in the game's activity: the cookies it leaves, its load
 * report, which of its views show under given display settings, replacement by a second load, the
 * DPI scale and the safe-area margins. Each test opens an overlay through open and checks the
 * listener calls and views that result.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class EOSOverlayBrowserTest extends OverlayTestBase {
  @Test
  public void loadUrlSetsCookiesReportsLoadAndShowsTheDefaultOverlay() {
    // This cookie must be gone after the load. Only the given "session=abc" remains, so earlier
    // cookies for the URL are removed before the new ones are set.
    CookieManager.getInstance().setCookie(URL, "stale=1");

    EOSOverlayWebView webView = open(null, "session=abc");

    assertTrue(calls.contains(at("load true")));
    assertEquals("session=abc", CookieManager.getInstance().getCookie(URL));
    assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    assertEquals(View.VISIBLE, webView.getVisibility());
    // With no settings, the defaults show every part: WebView, loading bar, close button and
    // darkened background.
    assertEquals(View.VISIBLE, only(EOSOverlayLoadingBar.class).getVisibility());
    assertEquals(View.VISIBLE, only(EOSOverlayClosedButton.class).getVisibility());
    assertEquals(View.VISIBLE, only(EOSOverlayBackground.class).getVisibility());
  }

  @Test
  public void settingsHideTheWebViewLoadingBarCloseButtonAndBackground() {
    EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
    settings.bIsVisible = false;
    settings.bHasCloseButton = false;
    settings.bHasDarkenedBackground = false;

    EOSOverlayWebView webView = open(settings);

    assertTrue(calls.contains(at("load true")));
    // An invisible overlay is INVISIBLE rather than GONE, while the parts it turns off are GONE.
    assertEquals(View.INVISIBLE, webView.getVisibility());
    assertEquals(View.GONE, only(EOSOverlayLoadingBar.class).getVisibility());
    assertEquals(View.GONE, only(EOSOverlayClosedButton.class).getVisibility());
    assertEquals(View.GONE, only(EOSOverlayBackground.class).getVisibility());
  }

  @Test
  public void loadUrlAgainClosesTheFirstOverlayAndReplacesIt() {
    EOSOverlayWebView first = open(null);
    EOSOverlayWebView second = open(null);

    // A second load for the same id reports CLOSED for the first overlay between the two
    // successful loads.
    assertEquals(List.of(at("load true"), at("CLOSED"), at("load true")), calls);
    assertNotNull(second);
    assertNotSame(first, second);
    // The count is that of one overlay's views, so none of the first overlay's views remain beside
    // the second's.
    assertEquals(4, overlayViewCount());
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void dpiScaleIsTheDisplayDensityAndNaNWithoutBrowser() {
    open(null);

    // The xxhdpi qualifier gives density 3.0, which GetDPIScale returns as it is. Browser 99 does
    // not exist, so its scale is NaN.
    assertEquals(3.0f, EOSOverlay.WidgetManager.GetDPIScale(id), 0.0f);
    assertTrue(Float.isNaN(EOSOverlay.WidgetManager.GetDPIScale(new EOSOverlayId(id.InstanceId, 99))));
  }

  @Test
  public void safeAreaMarginsFollowTheWindowInsetsAboveTheNavigationBar() {
    EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
    settings.bUseSafeArea = true;
    EOSOverlayWebView webView = open(settings);
    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

    // Insets of 10, 20, 30 and 400 become the left, top, right and bottom margins one for one.
    ViewCompat.dispatchApplyWindowInsets(webView, insets(10, 20, 30, 400));
    assertEquals(List.of(10, 20, 30, 400),
        List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));

    // In portrait the bottom margin keeps clear of the navigation bar.
    ViewCompat.dispatchApplyWindowInsets(webView, insets(10, 20, 30, 0));
    Resources resources = activity.getResources();
    int navigationBar = resources.getDimensionPixelSize(
        resources.getIdentifier("navigation_bar_height", "dimen", "android"));
    // With a zero bottom inset, the bottom margin becomes the navigation bar height taken from the
    // system dimension. That height must be positive for the check to mean anything.
    assertTrue(navigationBar > 0);
    assertEquals(navigationBar, margins.bottomMargin);
  }

  /**
   * Only the system window insets are set, since those are what the margins follow.
   */
  private static WindowInsetsCompat insets(int left, int top, int right, int bottom) {
    return new WindowInsetsCompat.Builder()
        .setSystemWindowInsets(Insets.of(left, top, right, bottom)).build();
  }
}
