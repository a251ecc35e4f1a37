/*
 * Debug printing helpers that write to standard output only while the static IS_DEBUG flag is
 * true.
 */
package com.renriza.im;

public class IMGlobal {	
	public static boolean IS_DEBUG = false;
	public static void println(String s)
	{
		if (IS_DEBUG)
			System.out.println(s);
	}
	
	public static void println(int s)
	{
		if (IS_DEBUG)
			System.out.println(""+s);
	}

	public static void println(boolean s)
	{
		if (IS_DEBUG)
			System.out.println(""+s);
	}
	
}
