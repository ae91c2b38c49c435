package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.AnyThread;

public class EOSPreferences
{
	private static final String OVERLAY_ENABLED_FOR_NEXT_LAUNCH_KEY = "EOSSDK.OverlayEnabledForNextLaunch";

	/**
	 * Returns whether the EOS overlay should be enabled on the next launch.
	 *
	 * @return True if the EOS overlay should be enabled on the next launch,
	 * false otherwise.
	 */
	@AnyThread
	public static boolean GetEnabledForNextLaunch()
	{
		// Defaults to true when the value has never been written.
		return GetSharedPreferences().getBoolean(OVERLAY_ENABLED_FOR_NEXT_LAUNCH_KEY, true);
	}

	/**
	 * @see Context#getSharedPreferences(String, int)
	 */
	@AnyThread
	private static SharedPreferences GetSharedPreferences()
	{
		final Context context = EOSSDK.GetApplicationContext();
		// MODE_PRIVATE keeps the file private to this app. The file name is the package name
		// followed by "_eos".
		return context.getSharedPreferences(context.getPackageName() + "_eos", Context.MODE_PRIVATE);
	}

	/**
	 * Sets whether the EOS overlay should be enabled on the next launch and saves it to disk.
	 *
	 * @param bEnabledForNextLaunch True if the EOS overlay should be enabled on the next
	 * launch, false otherwise.
	 * @see SharedPreferences.Editor#apply()
	 */
	@AnyThread
	public static void SetEnabledForNextLaunch(boolean bEnabledForNextLaunch)
	{
		final SharedPreferences.Editor ed = GetSharedPreferences().edit();
		ed.putBoolean(OVERLAY_ENABLED_FOR_NEXT_LAUNCH_KEY, bEnabledForNextLaunch);
		// apply() updates memory at once and writes to disk in the background, so a later Get in
		// this process sees the new value.
		ed.apply();
	}
}
