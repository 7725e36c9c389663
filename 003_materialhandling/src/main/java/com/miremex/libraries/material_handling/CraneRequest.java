/*
 * Extends a crane task with running state, payload, movement phase, path and an optional done
 * listener; completing a request passes the request itself to that listener, and requests default
 * to non-preemptible.
 */
package com.miremex.libraries.material_handling;

/**
 * Crane utility
 */
@SuppressWarnings("rawtypes")
interface CraneRequest extends CraneTask {

	boolean isRunning();
	void setRunning(boolean b);
	Object getPayload();
	CraneUtils.MovementPhase getPhase();
	CraneUtils.MovementPath getPath();
	ICraneRequestDoneListener getDoneListener();

	@Override
	default void complete() {
		ICraneRequestDoneListener l = getDoneListener();
		if (l != null) {
			l.notifyRequestDone(this);
		}
	}

	default boolean isPreemptible() {
		return false;
	}

}
