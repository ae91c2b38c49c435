/*
 * Holds the display options for an overlay webview as public, mutable fields with defaults.
 * Helpers fill in a main hit box and a list of extra hit boxes that is created on first use.
 * toString prints every flag, and adds hit box text only for the parts that are non-null.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class EOSOverlayWebviewDisplaySettings
{
	public int	   ZIndex					 = 0;
	public boolean bHasCloseButton			 = true;
	public boolean bHasDarkenedBackground	 = true;
	public boolean bIsVisible				 = true;
	public boolean bEnableExclusiveInputMode = true;
	public boolean bHitBox					 = false;
	public Rect	   HitBox					 = null;
	public List<Rect> AdditionalHitBoxes	 = null;
	public boolean bUseSafeArea = false;

	/**
	 * Joins the entries with no separator between them. The list must be non-null, and toString
	 * checks this before calling.
	 */
	private String additionalHitBoxes()
	{
		StringBuilder additionalStrings = new StringBuilder();
		for (Rect hitBox : AdditionalHitBoxes)
		{
			additionalStrings.append("AdditionalHitBox {HitBoxX=")
				.append(hitBox.left)
				.append(", HitBoxY=")
				.append(hitBox.top)
				.append(", HitBoxWidth=")
				.append(hitBox.right)
				.append(", HitBoxHeight=")
				.append(hitBox.bottom)
				.append("}");
		}
		return additionalStrings.toString();
	}

	public void addAdditionalHitBoxes(int hitBoxX, int hitBoxY, int hitBoxWidth, int hitBoxHeight)
	{
		// The list is created on the first add, so the field stays null until a box is added.
		// Later calls append, and duplicates are kept.
		if (AdditionalHitBoxes == null)
		{
			AdditionalHitBoxes = new ArrayList<Rect>();
		}
		AdditionalHitBoxes.add(new Rect(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight));
	}

	public void setHitBox(int hitBoxX, int hitBoxY, int hitBoxWidth, int hitBoxHeight)
	{
		// An existing Rect is changed in place rather than replaced, so any code holding the same
		// Rect sees the new values.
		if (HitBox == null)
		{
			HitBox = new Rect();
		}
		HitBox.set(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight);
	}

	@Override
	@NonNull
	public String toString()
	{
		StringBuilder returnValue = new StringBuilder();
		returnValue.append("EOSOverlayWebviewDisplaySettings{ZIndex=")
			.append(ZIndex)
			.append(", bHasCloseButton=")
			.append(bHasCloseButton)
			.append(", bHasDarkenedBackground=")
			.append(bHasDarkenedBackground)
			.append(", bIsVisible=")
			.append(bIsVisible)
			.append(", bEnableExclusiveInputMode=")
			.append(bEnableExclusiveInputMode)
			.append(", bHitBox=")
			.append(bHitBox);
		// Both hit box parts are skipped when null, so a fresh instance prints bHitBox followed
		// directly by bUseSafeArea.
		if (HitBox != null)
		{
			returnValue.append(", HitBoxX=")
				.append(HitBox.left)
				.append(", HitBoxY=")
				.append(HitBox.top)
				.append(", HitBoxWidth=")
				.append(HitBox.right)
				.append(", HitBoxHeight=")
				.append(HitBox.bottom);
		}
		if (AdditionalHitBoxes != null)
		{
			returnValue.append(additionalHitBoxes());
		}
		returnValue.append(", bUseSafeArea=").append(bUseSafeArea).append("}");
		return returnValue.toString();
	}
}
