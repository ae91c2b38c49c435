package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

/**
 * WebView for EOSOverlay classes to work with. Handles display settings for touch functionality.
 *
 */
@UiThread
public class EOSOverlayWebView extends WebView {

  /**
   * The id of the EOSOverlay instance that this EOSOverlayWebView represents.
   */
  final EOSOverlayId OverlayId;

  /**
   * Display density for the webview.
   */
  private final float Density;

  /**
   * The display settings for the WebView
   *
   * @see #SetDisplaySettings(EOSOverlayWebviewDisplaySettings)
   */
  @Nullable
  private EOSOverlayWebviewDisplaySettings DisplaySettings;

  public EOSOverlayWebView(@NonNull Context InContext, EOSOverlayId Overlay) {
    super(InContext);
    OverlayId = Overlay;
    final DisplayMetrics Metrics = InContext.getResources().getDisplayMetrics();
    Density = Metrics.density;
  }

  /**
   * Returns the display density used by the WebView.
   *
   * @return float representing the display density of this WebView.
   */
  public float GetDensity() {
    return Density;
  }

  /**
   * Derives whether the given point falls within the hit boxes of the display settings.
   *
   * @param InX The X coordinate (in CSS pixels).
   * @param InY The Y coordinate (in CSS pixels).
   * @return True if the (X, Y) coordinates are within the hit box.
   */
  private boolean isWithinDisplaySettingsHitBox(final float InX, final float InY) {
    // With no display settings yet, every touch passes through to whatever is behind.
    if (DisplaySettings == null) {
      return false;
    }
    // Without a hit box, the whole view accepts touches.
    if (!DisplaySettings.bHitBox) {
      return true;
    }
    // A non-null AdditionalHitBoxes replaces HitBox entirely, and HitBox is then ignored. An empty
    // list accepts no touch.
    if (DisplaySettings.AdditionalHitBoxes == null) {
      return isWithinDisplaySettingsHitBox(InX, InY, DisplaySettings.HitBox);
    }
    for (Rect r : DisplaySettings.AdditionalHitBoxes) {
      if (isWithinDisplaySettingsHitBox(InX, InY, r)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Derives whether the given point falls within the provided hit box.
   *
   * @param InX    The X coordinate (in CSS pixels).
   * @param InY    The Y coordinate (in CSS pixels).
   * @param InRect The hit box, with its position in (left, top) and its size in (right, bottom).
   * @return True if the (X, Y) coordinates are within the hit box.
   */
  private static boolean isWithinDisplaySettingsHitBox(final float InX, final float InY, final Rect InRect) {
    // right and bottom are used as width and height, with inclusive edges. E.g. left 10 and right
    // 100 accepts X from 10 to 110.
    return InX >= InRect.left && InX <= InRect.left + InRect.right && InY >= InRect.top && InY <= InRect.top + InRect.bottom;
  }

  /**
   * Assigns the display settings for this WebView.
   *
   * @param DisplaySettings The display settings to use.
   * @return Always returns true.
   */
  @UiThread
  public boolean SetDisplaySettings(final EOSOverlayWebviewDisplaySettings DisplaySettings) {
    this.DisplaySettings = DisplaySettings;
    return true;
  }

  /**
   * Destroys the web view and removes it from its parent.
   */
  @Override
  public void destroy() {
    // The view is detached from its parent first, as WebView.destroy() expects.
    if (getParent() != null) {
      ((ViewGroup) getParent()).removeView(this);
    }
    super.destroy();
  }

  /**
   * Filters touch events through the display settings to verify if the
   * coordinates of the touch event are within the hit box for user interactions.
   *
   * @param motionEvent The event to process.
   * @return True if the event was handled (meaning, the event was in the hitbox and we should compute a touch event context).
   */
  @Override
  @CallSuper
  public boolean onTouchEvent(final MotionEvent motionEvent) {
    // Physical pixels are converted to CSS pixels and rounded by adding 0.5 then truncating. E.g.
    // getX 301 at density 2.0 gives 150.5 + 0.5 = 151.
    final float X = (int) ((motionEvent.getX() / Density) + 0.5f);
    final float Y = (int) ((motionEvent.getY() / Density) + 0.5f);
    final boolean isWithinHitBox = isWithinDisplaySettingsHitBox(X, Y);
    EOSLog.OverlayInternal.VeryVerbose(OverlayId + " onTouchEvent, isWithinHitBox: " + isWithinHitBox + ", isEnabled: " + isEnabled() + ", isClickable: " + isClickable() + ", X: " + X + ", Y: " + Y + ", Density: " + Density);

    if (!isWithinHitBox) {
      // Touched outside the hit box. Pass on this event so that it is applied to whatever app/window/process is behind us.
      return false;
    } else if (!isEnabled() || !isClickable()) {
      return false;
    }

    // We let parent decide what to do with the event.
    return super.onTouchEvent(motionEvent);
  }

  /**
   * Prevent any processing if the WebView is not enabled or clickable.
   *
   * @return True if the click event was handled as expected.
   */
  @Override
  public boolean performClick() {
    EOSLog.OverlayInternal.VeryVerbose(OverlayId + " performClick, isEnabled: " + isEnabled() + ", isClickable: " + isClickable());
    // Clicks on a disabled or unclickable view are dropped before reaching the WebView.
    if (!isEnabled() || !isClickable()) {
      return false;
    }

    return super.performClick();
  }
}
