package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Log categories of the SDK, each writing to android.util.Log under its own tag.
 */
public final class EOSLog
{
	private static final String REDACTED = "<redacted>";

	public static final Category Eos = new Category("EOSSDK");
	public static final Category Overlay = new Category("EOSOverlay");
	public static final Category OverlayInternal = new Category("EOSOverlayInternal");

	public static final class Category
	{
		private final String Tag;

		private Category(String InTag)
		{
			Tag = InTag;
		}

		@AnyThread
		public void Error(String Message)
		{
			Log.e(Tag, Message);
		}

		@AnyThread
		public void Warning(String Message)
		{
			Log.w(Tag, Message);
		}

		@AnyThread
		public void Log(String Message)
		{
			Log.i(Tag, Message);
		}

		@AnyThread
		public void Verbose(String Message)
		{
			Log.d(Tag, Message);
		}

		@AnyThread
		public void VeryVerbose(String Message)
		{
			Log.v(Tag, Message);
		}
	}

	/**
	 * Returns the value in a debuggable app, otherwise a fixed marker, so that release logs hold
	 * no URLs, cookies or page data.
	 */
	@AnyThread
	@NonNull
	public static String Redact(String Value)
	{
		return IsDebuggable() ? String.valueOf(Value) : REDACTED;
	}

	@AnyThread
	@NonNull
	public static String RedactInt(int Value)
	{
		return IsDebuggable() ? Integer.toString(Value) : REDACTED;
	}

	// False before EOSSDK.Init, when there is no application to ask.
	private static boolean IsDebuggable()
	{
		final Context context = EOSSDK.GetApplicationContext();
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
