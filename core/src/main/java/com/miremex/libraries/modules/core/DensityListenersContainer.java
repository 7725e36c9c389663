/*
 * Holds density listeners in insertion order and forwards each density change to those that also
 * implement IDensityChangeListener. The set is created on the first add and dropped once it
 * becomes empty.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.MireMexInternalLibraryAPI;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

@MireMexInternalLibraryAPI
public class DensityListenersContainer implements IDensityListenable, IDensityChangeListener, Serializable {
	private static final long serialVersionUID = 1L;

	private Set<IDensityListener> listeners;

	@Override
	public void addListener(IDensityListener listener) {
		if (listener == null) return;
		if (listeners == null) {
			listeners = new LinkedHashSet<>();
		}
		listeners.add(listener);
	}

	@Override
	public void removeListener(IDensityListener listener) {
		if (listener == null || listeners == null) return;
		listeners.remove(listener);

		if (listeners.isEmpty()) {
			// Set back to null, so an emptied container behaves like a new one.
			listeners = null;
		}
	}

	@Override
	public void onDensityChanged(IDensityMapItem item, double newDensity) {
		if (listeners == null) return;
		listeners.forEach(l -> {
			// Listeners that don't implement IDensityChangeListener stay registered but are
			// skipped here.
			if (l instanceof IDensityChangeListener) {
				((IDensityChangeListener) l).onDensityChanged(item, newDensity);
			}
		});
	}
}
