/*
 * Single-method callback interface; implementers react in onUpdate after each step.
 */
package com.miremex.libraries.pedestrian;

/**
 * Told by the settings after each movement step (a flow counter then looks for the pedestrians that
 * crossed its line).
 */
interface FlowCounterListener {
	void onUpdate();
}
