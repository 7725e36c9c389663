/*
 * Stores a pattern as two parallel offset arrays read by index; size comes from dx, so dy must be
 * at least as long for every index below it to be readable.
 */
package com.miremex.libraries.modules.core;

import java.io.Serializable;

/**
 * Cell offsets (dx[i], dy[i]) relative to a central cell.
 */
public class GridPattern implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int[] dx;
	private final int[] dy;

	public GridPattern(int[] dx, int[] dy) {
		this.dx = dx;
		this.dy = dy;
	}

	public int size() {
		return dx.length;
	}

	public int getDx(int i) {
		return dx[i];
	}

	public int getDy(int i) {
		return dy[i];
	}
}
