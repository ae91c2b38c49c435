package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class EOSOverlayLoadingBar extends View {

  // Growth rate of the loading bar, in pixels per second.
  private static final float GLoadingBarAnimationRate = 612.0F;

  // Rate that the left side moves relative to the right side's growth rate.
  private static final float GLoadingBarLeftCatchupRate = 1.5F;


  // Timestamp for when the last frame was rendered.
  private long LastRenderMs = 0;

  // Total size of the loading bar.
  private final RectF ViewRect = new RectF();

  // Position of the left side of the loading bar. Used to animate growing and shrinking.
  private float BarLeft = 0.0F;

  // Position of the right side of the loading bar. Used to animate growing and shrinking.
  private float BarRight = 0.0F;

  // Paint object used for drawing the loading bar.
  private final Paint BarPaint = new Paint();

  public EOSOverlayLoadingBar(@NonNull Context context, @NonNull ViewGroup parent) {
    super(context);

    // Updates the loading bar paint color to be a bright blue.
    BarPaint.setARGB(255, 0, 140, 255);

    // The loading bar will always be 4 DP in height.
    final float LoadingBarHeightDP = 4.0F;
    // Rounded up to whole pixels, e.g. density 2.625 × 4 dp = 10.5, which becomes 11 px.
    final int LoadingBarHeightPX = (int) Math.ceil(context.getResources().getDisplayMetrics().density * LoadingBarHeightDP);

    // Now we can add the loading bar to the overlay/parent ViewGroup.
    parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LoadingBarHeightPX));
    // The bar starts hidden, and only showLoadingBar makes it visible.
    hideLoadingBar();
    invalidate();
  }

  /**
   * Resets loading bar animation to initial state.
   */
  private void resetProgress() {
    // Reset the last render timestamp and sizing to ensure that animation always starts at the start state.
    LastRenderMs = SystemClock.uptimeMillis();
    BarLeft = 0.0F;
    BarRight = 0.0F;
  }

  /**
   * Updates loading bar's progress animation by the given amount in seconds.
   *
   * @param deltaSeconds Time since the last progress update.
   */
  private void updateProgress(final float deltaSeconds) {
    // Phase one grows the right edge toward half the width. Any overshoot past the midpoint pushes
    // the left edge by 1.5 times that overshoot.
    if (BarRight < (ViewRect.width() / 2.0F)) {
      BarRight += GLoadingBarAnimationRate * deltaSeconds;
      if (BarRight > (ViewRect.width() / 2.0F)) {
        BarLeft += (BarRight - ViewRect.width() / 2.0F) * GLoadingBarLeftCatchupRate;
      }
    } else {
      // Phase two moves both edges, with the left edge 1.5 times faster, both capped at the width.
      // E.g. 16 ms adds 9.79 px on the right and 14.69 px on the left.
      BarRight = Float.min(ViewRect.width(), BarRight + (GLoadingBarAnimationRate * deltaSeconds));
      BarLeft = Float.min(ViewRect.width(), BarLeft + ((GLoadingBarAnimationRate * deltaSeconds) * GLoadingBarLeftCatchupRate));
      // Once the left edge is within half a pixel of the end, the bar restarts from zero, so the
      // animation loops forever.
      if (BarLeft >= (ViewRect.width() - 0.5)) {
        BarLeft = 0.0F;
        BarRight = 0.0F;
      }
    }
  }

  /**
   * Cleans up all resources used by the loading bar.
   */
  public void destroy() {
    if (getParent() != null) {
      ((ViewGroup) getParent()).removeView(this);
    }
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    super.draw(canvas);

    // First grab timestamps so that we can update the loading bar progress.
    final long CurTimeMs = SystemClock.uptimeMillis();
    // Measured from the previous draw or from resetProgress. showLoadingBar resets first, so time
    // spent hidden does not become one huge step.
    final long DeltaMs = CurTimeMs - LastRenderMs;
    LastRenderMs = CurTimeMs;

    updateProgress((float) DeltaMs / 1000.0F);

    // Now we will actually render the loading bar.
    canvas.drawRect(BarLeft, 0, BarRight, ViewRect.height(), BarPaint);

    // Invalidating from draw schedules the next frame, which keeps the animation running
    // continuously while the view is drawn.
    invalidate();
  }

  public void hideLoadingBar() {
    setVisibility(View.GONE);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Update the cached layout rect for the resized element.
    ViewRect.set(0, 0, w, h);
    // Edge positions depend on the width, so a resize restarts the animation.
    resetProgress();
  }

  /**
   * Interface method for showing the loading bar and beginning the grow/shrink animation.
   * <p>
   * This method will also reset the loading bar to its initial state.
   */
  public void showLoadingBar() {
    resetProgress();
    setVisibility(View.VISIBLE);
  }
}
