package com.velvevex.smartlock.Utility;

import android.view.View;

/**
 * Short view animations shared by the screens.
 */
public class AnimationUtility
{
	private static final int	APPEAR_DURATION_MS	= 300;

	private static AnimationUtility	instance;

	public static AnimationUtility getInstance()
	{
		if(instance == null)
			instance = new AnimationUtility();
		return instance;
	}

	/**
	 * Fades a dimmed view back to full opacity.
	 */
	public void appearAnimation(View view)
	{
		view.animate().alpha(1.0f).setDuration(APPEAR_DURATION_MS).start();
	}
}
