package com.miremex.libraries.pedestrian;

/**
 * Interface for objects which may be notified on activation and deactivation.
 * Both callbacks do nothing by default.
 *
 */
interface PedStateHandler 
{
	/**
	 * Implementers may override either callback alone.
	 */
	default void onActivate()
	{
		// Do nothing
	}
	
	default void onDeactivate()
	{
		// Do nothing
	}
	
}
