package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;

/**
 * Start of the SDK's Android side. The native SDK calls {@link #Init} once from the game's
 * activity.
 */
public final class EOSSDK
{
	// Token appended to the WebView's user agent.
	public static final String EOSUserAgent = "EOSSDK";

	private static volatile Activity CurrentActivity = null;

	/**
	 * @param activity The game's activity, in which overlays are shown.
	 * @param listener Receives the overlay's reports for the native SDK.
	 */
	@AnyThread
	public static void Init(Activity activity, EOSOverlay.Listener listener)
	{
		CurrentActivity = activity;
		EOSOverlay.CurrentListener = listener;
	}

	@AnyThread
	@Nullable
	public static Activity GetActivity()
	{
		return CurrentActivity;
	}

	@AnyThread
	@Nullable
	public static Context GetApplicationContext()
	{
		final Activity activity = CurrentActivity;
		return activity == null ? null : activity.getApplicationContext();
	}
}
