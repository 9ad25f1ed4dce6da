package net.sytaza.androidutils.bus;

import com.squareup.otto.Bus;

/**
 * The event bus that ScopedBusProvider shares.
 */
public class ScopedBus extends Bus
{
}
