package com.miremex.libraries.pedestrian;

import java.io.Serializable;

/**
 * Integer counter starting at -1; {@link #next()} increments it and returns the new value.
 */
class SequenceCounter implements Serializable {
	private static final long serialVersionUID = 1L;
	private int value = -1;

	protected SequenceCounter() {
	}

	public int get() {
		return value;
	}

	/**
	 * The first call returns 0. get() returns -1 until next() has been called.
	 */
	public int next() {
		return ++value;
	}
}
