package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.annotation.UiThread;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cookies of the overlay's WebView, kept by android.webkit.CookieManager.
 */
public final class EOSCookies
{
	/**
	 * Removes every cookie and calls back true once that is done.
	 */
	@UiThread
	public static void RemoveAllCookies(ValueCallback<Boolean> Callback)
	{
		// The platform's value only tells whether any cookie existed, which is no failure.
		CookieManager.getInstance().removeAllCookies(bAnyRemoved -> Callback.onReceiveValue(true));
	}

	/**
	 * Sets each cookie for the URL, flushes them, and calls back once: true when every cookie was
	 * accepted, else false.
	 */
	@UiThread
	public static void SetCookies(String URL, List<String> Cookies, ValueCallback<Boolean> Callback)
	{
		final CookieManager Manager = CookieManager.getInstance();
		if (Cookies.isEmpty())
		{
			Callback.onReceiveValue(true);
			return;
		}

		final AtomicInteger Remaining = new AtomicInteger(Cookies.size());
		final AtomicBoolean bAllSet = new AtomicBoolean(true);
		for (String Cookie : Cookies)
		{
			Manager.setCookie(URL, Cookie, bSet ->
			{
				if (!Boolean.TRUE.equals(bSet))
				{
					bAllSet.set(false);
				}
				if (Remaining.decrementAndGet() == 0)
				{
					Manager.flush();
					Callback.onReceiveValue(bAllSet.get());
				}
			});
		}
	}
}
