package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/** Darkened background shown behind the overlay's WebView. */
public class EOSOverlayBackground extends View {

  public EOSOverlayBackground(@NonNull Context context, @NonNull ViewGroup parent) {
    super(context);

    // Semi-transparent black, so the game stays visible behind the overlay.
    setBackgroundColor(Color.argb(128, 0, 0, 0));

    parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The background starts hidden, and only showBackground makes it visible.
    setVisibility(View.GONE);
  }

  /** Removes the background from its parent. */
  public void destroy() {
    if (getParent() != null) {
      ((ViewGroup) getParent()).removeView(this);
    }
  }

  public void showBackground() {
    setVisibility(View.VISIBLE);
  }
}
