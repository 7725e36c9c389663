/*
 * Method-free marker type that IDensityListenable accepts as a listener.
 */
package com.miremex.libraries.modules.core;

public interface IDensityListener {

}
