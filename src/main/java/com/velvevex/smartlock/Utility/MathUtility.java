/*
 * Static helpers to test, set or clear one bit of an int.
 */
package com.velvevex.smartlock.Utility;

public class MathUtility
{
	public static boolean checkBit(int number, int nthBit)
	{
		return (number & (1 << nthBit)) != 0;
	}

	/**
	 * Example: setBit(5, 1, true) turns binary 101 into 111, returning 7.
	 */
	public static int setBit(int var, int position, boolean on)
	{
		if(on)
		{
			var |= 1 << position;
		}
		else
		{
			var &= ~(1 << position);
		}
		return var;
	}
}
