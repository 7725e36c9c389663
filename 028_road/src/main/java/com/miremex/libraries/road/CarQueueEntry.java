/*
 * Holds one car's place in a queue: the car, the offsets where it enters and leaves, and a
 * supplier that answers whether it is currently prioritized. Every field except the supplier is
 * fixed at construction.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

class CarQueueEntry implements Serializable {

	@MireMexCustomSerialization
	private final transient Car_xjal car;
	private final double entryOffset;
	private final double exitOffset;
	private PrioritySupplier prioritySupplier;

	private static final long serialVersionUID = 1L;

	/**
	 * Builds a new PrioritySupplier from the two arguments and delegates to the main constructor.
	 */
	CarQueueEntry( Car_xjal car, double entryOffset, double exitOffset, double priorityArg1, double priorityArg2 ) {
		this( car, entryOffset, exitOffset, new PrioritySupplier( priorityArg1, priorityArg2 ) );
	}

	CarQueueEntry( Car_xjal car, double entryOffset, double exitOffset, PrioritySupplier prioritySupplier ) {
		this.car = car;
		this.entryOffset = entryOffset;
		this.exitOffset = exitOffset;
		this.prioritySupplier = prioritySupplier;
	}

	Car_xjal getCar() {
		return car;
	}

	double getEntryOffset() {
		return entryOffset;
	}

	double getExitOffset() {
		return exitOffset;
	}

	/**
	 * Asks the supplier again on each call, so the answer is not cached here and can change
	 * between calls.
	 */
	boolean isPrioritized() {
		return prioritySupplier.get();
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
