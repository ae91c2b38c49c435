package com.evrivel.mobile.eossdk;

import androidx.annotation.NonNull;

/**
 * Identifies one overlay browser: the overlay instance of the native SDK and the browser within it.
 * <p>
 * The native SDK makes a new one for each call, so it is compared by value.
 */
public final class EOSOverlayId
{
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(long InstanceId, long BrowserId)
	{
		this.InstanceId = InstanceId;
		this.BrowserId = BrowserId;
	}

	/**
	 * Log prefix for a call where only the instance is known. Callers append their text directly.
	 */
	@NonNull
	public static String UnknownBrowserIdString(long InstanceId)
	{
		return "[Overlay " + InstanceId + ":?] ";
	}

	@Override
	public boolean equals(Object Other)
	{
		if (!(Other instanceof EOSOverlayId))
		{
			return false;
		}
		EOSOverlayId OtherId = (EOSOverlayId) Other;
		return InstanceId == OtherId.InstanceId && BrowserId == OtherId.BrowserId;
	}

	@Override
	public int hashCode()
	{
		return 31 * Long.hashCode(InstanceId) + Long.hashCode(BrowserId);
	}

	@Override
	@NonNull
	public String toString()
	{
		return "[Overlay " + InstanceId + ":" + BrowserId + "]";
	}
}
