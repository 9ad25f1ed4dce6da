/*
 * Holds a single ScopedBus created at class load and returns that same instance to every caller.
 */
package net.sytaza.androidutils.bus;

public final class ScopedBusProvider
{
	private static final String TAG = "ScopedBusProvider";
	
	private static final ScopedBus SCOPEDBUS = new ScopedBus();
	

	public static ScopedBus getInstance()
	{
		return SCOPEDBUS;
	}

	private ScopedBusProvider()
	{
	}
}
