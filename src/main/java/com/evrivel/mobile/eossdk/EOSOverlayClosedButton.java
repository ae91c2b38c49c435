package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Clickable UI element to close webview. Displays a black cross outline with the cross center to be
 * white. Responsible for changing position on rotating screen and movable within device screen.
 *
 * {@link SafeArea} to get safe area of the device screen
 */
public class EOSOverlayClosedButton extends View implements View.OnTouchListener {

  /**
   * Size of the center cross
   *
   * <p>Half Size should be a positive number
   */
  final float HalfSize = 15.0f;

  /**
   * Size of the cross outline
   *
   * <p>Outline Size should be a positive number
   */
  final float OutlineSize = 2.0f;

  /**
   * Margin to screen edge in dp
   *
   * <p>Applies to the right edge in portrait mode and the top edge in landscape mode
   */
  final float ShortMargin = 27.0f;

  /**
   * Margin to screen edge in dp
   *
   * <p>Applies to the top edge in portrait mode and the right edge in landscape mode
   */
  final float LargeMargin = 48.0f;

  /** Defines the cross center and the cross outline color */
  private final Paint CrossPaint;

  private final Paint CrossOutlinePaint;

  /** Represents the buttons frame */
  private final RectF ViewRect;

  float RectWidth = 0.0f;

  /** Width of safe area for the closed button */
  float SafeSpaceWidth = 0.0f;

  /** Height of safe area for the closed button */
  float SafeSpaceHeight = 0.0f;

  private final SafeArea Area;

  private static final float CLICK_DRAG_TOLERANCE = 10.0f;
  private float downRawX;
  private float downRawY;
  private float downDisplacementX;
  private float downDisplacementY;
  private float xDisplacement;
  private float yDisplacement;
  private boolean StartedTouchInside = false;
  private EOSOverlayBrowser OverlayBrowser;

  /**
   * Constructor.
   *
   * @param context The current activity context, must not be null.
   * @param contentView The starting point for the closed button, must not be null.
   * @param browser the EOSOverlayBrowser activating the closed button.
   */
  public EOSOverlayClosedButton(
      Context context, ViewGroup contentView, EOSOverlayBrowser browser) {
    super(context);

    OverlayBrowser = browser;

    CrossPaint = new Paint();
    CrossPaint.setColor(Color.WHITE);
    CrossPaint.setStrokeWidth(5.0f);

    CrossOutlinePaint = new Paint();
    CrossOutlinePaint.setColor(Color.BLACK);
    CrossOutlinePaint.setStrokeWidth(10.0f);
    ViewRect = new RectF();

    contentView.addView(
        this,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    Area = new SafeArea(this);

    this.setOnTouchListener(this);
    // Close button is invisible by default, made visible when url is loaded
    hideCloseButton();

    this.setOutlineProvider(null);

    invalidate();
  }

  /** Set an offset in the x-direction for landscape mode */
  private void setLandscapeMode() {
    SafeSpaceWidth = pixelsFromDp(LargeMargin);
    SafeSpaceHeight = pixelsFromDp(ShortMargin);
  }

  /** Set an offset in the y-direction for portrait mode */
  private void setPortraitMode() {
    SafeSpaceWidth = pixelsFromDp(ShortMargin);
    SafeSpaceHeight = pixelsFromDp(LargeMargin);
  }

  /**
   * Gets the top corner X coordinate of the cross if it were a square. In landscape mode, the x-
   * coordinate is offset by a margin of 48dp from the right of the screen it's at, in portrait mode
   * the x-coordinate is positioned at the top right of the screen with a margin of 27dp.
   *
   * @return X coord for top left corner of cross
   */
  public float GetOriginX() {
    return RectWidth - SafeSpaceWidth - HalfSize * 2 + xDisplacement;
  }

  /**
   * Gets the top corner y coordinate of the cross if it were a square. In landscape mode, the top
   * of the cross is placed with a 27dp margin from the top of the screen, in portrait mode with a
   * 48dp margin.
   *
   * @return Y coord for top left corner of cross
   */
  public float GetOriginY() {
    return SafeSpaceHeight - HalfSize * 2 + yDisplacement;
  }

  /**
   * Checks if point coordinates are within the bounds of the closed button.
   *
   * @param x The x-coord on the screen
   * @param y The y-coord on the screen
   * @return True if the coordinates are within the closed buttons bounds, false otherwise
   */
  public boolean IsTouchInside(float x, float y) {
    float TopX = GetOriginX();
    float TopY = GetOriginY();
    RectF InnerRect =
        new RectF(
            TopX - HalfSize,
            TopY - HalfSize,
            TopX + HalfSize * 3,
            TopY + HalfSize * 3);
    return InnerRect.contains(x, y);
  }

  public void destroy() {
    Area.disable();
    setOnTouchListener(null);
    ViewGroup parent = (ViewGroup) getParent();
    if (parent != null) {
      parent.removeView(this);
    }
  }

  /**
   * Called per frame
   *
   * @param canvas The Canvas canvas to be drawn to
   */
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    float TopX = GetOriginX();
    float TopY = GetOriginY();
    // draw outline
    canvas.drawLine(
        TopX - OutlineSize,
        TopY - OutlineSize,
        TopX + HalfSize * 2 + OutlineSize,
        TopY + HalfSize * 2 + OutlineSize,
        CrossOutlinePaint);

    canvas.drawLine(
        TopX - OutlineSize,
        TopY + HalfSize * 2 + OutlineSize,
        TopX + HalfSize * 2 + OutlineSize,
        TopY - OutlineSize,
        CrossOutlinePaint);

    // draw center cross

    canvas.drawLine(TopX, TopY, TopX + HalfSize * 2, TopY + HalfSize * 2, CrossPaint);

    canvas.drawLine(TopX, TopY + HalfSize * 2, TopX + HalfSize * 2, TopY, CrossPaint);
    invalidate();
  }

  /** Hides the button so it doesn't show if no url has been loaded. */
  public void hideCloseButton() {
    this.setVisibility(View.GONE);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    xDisplacement = 0.0f;
    yDisplacement = 0.0f;
    ViewRect.set(0f, 0f, w, h);
    RectWidth = ViewRect.width();

    // On the first layout, pick the mode from the aspect ratio
    if (oldw == 0 && oldh == 0) {
      if (w > h) {
        setLandscapeMode();
      } else {
        setPortraitMode();
      }
    }

    // Change from preset margins if screen orientation changes size
    else {
      // Set portrait mode
      if (w < oldw && h > oldh) {
        setPortraitMode();
      }

      // If width and height swapped, set to landscape
      else if (w == oldh && h == oldw) {
        setLandscapeMode();
      }
    }
  }

  /**
   * If the user starts the touch inside the boundaries of the closed button, the closed button can
   * be dragged within the margins of the view. A tap without dragging closes the webview.
   *
   * @param view the View of the calling event that was touched.
   * @param event The MotionEvent that was performed and received.
   * @return True if the event was consumed, false otherwise.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    float newX;
    float newY;
    switch (event.getAction()) {

      case MotionEvent.ACTION_DOWN:
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        downDisplacementX = downRawX - xDisplacement;
        downDisplacementY = downRawY - yDisplacement;

        if (IsTouchInside(event.getX(), event.getY())) {
          StartedTouchInside = true;
          return true; // to start receiving events like move & up.
        }
        return false;

      case MotionEvent.ACTION_MOVE:
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        newX = GetOriginX() - xDisplacement + (event.getRawX() - downDisplacementX);
        newY = GetOriginY() - yDisplacement + (event.getRawY() - downDisplacementY);
        // Checks if the new length is outside margins of screen
        if ((newX > mlp.leftMargin)
            && (newX < view.getWidth() - mlp.rightMargin)
            && (newY > mlp.topMargin)
            && (newY < view.getHeight() - mlp.bottomMargin)) {

          xDisplacement = event.getRawX() - downDisplacementX;
          yDisplacement = event.getRawY() - downDisplacementY;
        }
        return true;

      case MotionEvent.ACTION_UP:
        // Separate thumb clicks from screen taps
        float xDiff = event.getRawX() - downRawX;
        float yDiff = event.getRawY() - downRawY;
        StartedTouchInside = false;

        if (Math.abs(xDiff) < CLICK_DRAG_TOLERANCE && Math.abs(yDiff) < CLICK_DRAG_TOLERANCE) {
          return performClick();
        }

        return true;
    }
    return false;
  }

  // Closes the webview when the button is tapped
  @Override
  public boolean performClick() {

    OverlayBrowser.EndWebview(false);
    return super.performClick();
  }

  // Converts dp to pixels to allow for margins set as dp to be the same size on different devices
  public float pixelsFromDp(float dp) {
    float density = this.getContext().getResources().getDisplayMetrics().density;
    return dp * density;
  }

  // Set button to visible
  public void showCloseButton() {
    this.setVisibility(View.VISIBLE);
  }

  public class SafeArea extends OrientationEventListener {
    // Closed button where the safe area will be applied.
    final EOSOverlayClosedButton mButton;

    /**
     * Constructor.
     *
     * @param button EOSOverlayClosedButton that safe area will be applied to, must not be null.
     */
    public SafeArea(EOSOverlayClosedButton button) {
      super(button.getContext());
      this.mButton = button;
      onOrientationChanged(0);
      this.enable();
    }

    /**
     * Handles orientation changes to position the closed button margins accordingly
     *
     * @param orientation Current screen orientation
     */
    @Override
    public void onOrientationChanged(int orientation) {
      WindowManager windowManager =
          (WindowManager)
              EOSOverlayClosedButton.this.getContext().getSystemService(Context.WINDOW_SERVICE);
      int rotation = windowManager.getDefaultDisplay().getRotation();
      ViewGroup.MarginLayoutParams mlp =
          (ViewGroup.MarginLayoutParams) this.mButton.getLayoutParams();
      if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
        mlp.leftMargin = 30;
        mlp.rightMargin = 30;
      } else if (rotation == Surface.ROTATION_90) {
        mlp.leftMargin = 30;
        mlp.rightMargin = GetNavigationBarHeight(Configuration.ORIENTATION_LANDSCAPE);
      } else if (rotation == Surface.ROTATION_270) {
        mlp.leftMargin = GetNavigationBarHeight(Configuration.ORIENTATION_LANDSCAPE);
        mlp.rightMargin = 30;
      }
      mlp.topMargin = GetStatusBarHeight();
      if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
        mlp.bottomMargin = GetNavigationBarHeight(Configuration.ORIENTATION_PORTRAIT);
      } else {
        mlp.bottomMargin = 30;
      }
      this.mButton.setLayoutParams(mlp);
    }

    /**
     * Gets half of the navigation bar height for the given orientation.
     *
     * @param orientation the screen orientation
     * @return Half of the navigation bar height.
     */
    private int GetNavigationBarHeight(int orientation) {
      String resourceName;
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        resourceName = "navigation_bar_height";
      } else {
        resourceName = "navigation_bar_height_landscape";
      }

      return GetResource(resourceName) / 2;
    }

    /**
     * Gets half of the status bar height.
     *
     * @return Half of the status bar height.
     */
    private int GetStatusBarHeight() {
      return GetResource("status_bar_height") / 2;
    }

    /**
     * Gets the size of Android resources height
     *
     * @param resourceName The resources name to obtain the window height from.
     * @return The size of the resources Android height.
     */
    private int GetResource(String resourceName) {
      Resources resources = this.mButton.getResources();
      int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
      if (resourceId > 0) {
        return resources.getDimensionPixelSize(resourceId);
      } else {
        return 0;
      }
    }
  }
}
