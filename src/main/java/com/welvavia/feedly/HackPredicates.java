/*
 * Answers device-dependent questions from the Android API level and, for memory, from a static
 * context, through a shared INSTANCE.
 */
package com.welvavia.feedly;

import android.content.Context;
import android.os.Build;

public class HackPredicates
{

	public static final HackPredicates INSTANCE = new HackPredicates();
	
	final String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "unknown";

	/**
	 * Must be set through setContet before hasLittleMemory is called, since that method reads it.
	 */
	static Context sContext;


	public static void setContet(Context theContext)
	{
		sContext = theContext;
	}
	
	
	public boolean isIceCreamSandwitchDevice()
	{
		return Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 15;
	}
	
	
	public boolean isAtLeastJellyBean()
	{
		return Build.VERSION.SDK_INT >= 16;
	}
	
	
	public boolean isAtLeastAPI(int theApiLevel)
	{
		return Build.VERSION.SDK_INT >= theApiLevel;
	}
		
	
	public boolean hasLittleMemory()
	{
		// Compares the value from getTotalSystemMemory against a fixed cut-off of 600000000;
		// anything below counts as little memory.
		return Utils.getTotalSystemMemory(sContext) < 600000000;
	}
	
	
	public boolean isFirstJellyBeanReleaseOnSamsung()
	{
		// Returns true for API levels 14 through 18 inclusive.
		return Build.VERSION.SDK_INT == 14 ||
			   Build.VERSION.SDK_INT == 15 ||
			   Build.VERSION.SDK_INT == 16 ||
			   Build.VERSION.SDK_INT == 17 ||
			   Build.VERSION.SDK_INT == 18;
	}
	
	
	public boolean isKitKat()
	{
		return Build.VERSION.SDK_INT >= 19;
	}
	
	
	/**
	 * Currently no device avoids the GPU layer
	 */
	public boolean avoidGPU()
	{
		return false;
	}
	
	
	public boolean isJellyBean()
	{
		return Build.VERSION.SDK_INT >= 16;
	}
	
	
	public boolean isChromiumBrowserVideoView(Class<?> input)
	{
		String name = input.getName();
		return name.indexOf("org.chromium") > 0 && name.endsWith("VideoView") ;
	}
}
