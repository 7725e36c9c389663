package com.miremex.libraries.fluid;

import java.io.Serializable;

/**
 * A union-find node. Every node in a set shares the root's value, maximum and lpValue.
 */
class RateNode implements Serializable {

	private static final long serialVersionUID = 1L;

	int	id;
	int priority;
	
	private RateNode parent;
	private double value;
	private double maxValue;
	
	int lpIndex;
	int lpValue;
	
	RateNode(int id) {
		this.id = id;
		this.priority = 0;
		this.parent = null;
		// A value of -1 means unset, and an infinite maxValue means unbounded.
		this.value = -1;
		this.maxValue = Double.POSITIVE_INFINITY;

		lpIndex = -1;           // no LP variable by default
		lpValue = 0;
	}
	
	void reset() {
		parent = null;
		value = -1;
		maxValue = Double.POSITIVE_INFINITY;
		
		lpIndex = -1;           // no LP variable 
		lpValue = priority;  	// capture priority on reset
	}

	// union-find algorithm idea realization

	RateNode find() {		// find the root, path compression
		if (parent == null) return this;
		// Recursive, so a very long parent chain uses one stack frame per link until path
		// compression shortens it.
		RateNode rootParent = parent.find();
		if (parent != rootParent) parent = rootParent;
		return parent;
	}

	void merge(RateNode r) {		// attach this root to the root of r

		RateNode A = find();
		RateNode B = r.find();
		if (A == B) return;
		
		A.parent = B;
		// This node is also linked straight to B, even when it was not itself a root.
		parent = B;
		
		// A value set on either side survives the merge, but two different set values cannot be
		// merged.
		double vA = A.value;
		double vB = B.value;
		if (vA >= 0 && vB >= 0 && vA != vB) {
			throw new RuntimeException("INTERNAL ERROR: rate value conflict");
		}
		
		if (vA >= 0 && vB < 0) {
			B.value = vA;
		}
	
		// The merged set keeps the tighter upper bound of the two.
		if (A.maxValue < B.maxValue) { 	// keep the smaller maximum
			B.maxValue = A.maxValue;
		}
		
		// LP value is priority -- merge by max()
		if (A.lpValue > B.lpValue) {
			B.lpValue = A.lpValue;
		}
		
	}

	
	double getValue() {
		return find().value;
	}

	void setValue(double v) {

		// Negative inputs also become 0.
		if (v < Utils.RATE_TOLERANCE) v = 0; 		// clamp

		// The check runs after clamping. Example: a stored 0 followed by v = 1e-10 is the same
		// rate, as v clamps to 0.
		if (getValue() >= 0 && v != getValue()) {
			throw new RuntimeException("INTERNAL ERROR: value already set for this rate");
		}

		find().value = v;
	}
	
	void clearValue() {
		// Clears the value for the whole set, not just this node.
		find().value = -1;
	}
	
	double getMaxValue() {
		return find().maxValue;
	}
	
	void setMaxValue(double v) {
		// The maximum can only stay the same or go down.
		if (getMaxValue() < v) { 	// can't be higher than the old max
			throw new RuntimeException("INTERNAL ERROR: new maximum can't be higher than the old max");
		}
		find().maxValue = v;
	}
	
	@Override
	public String toString() {
		String s = "r"+id+" ";
		
		s += "["+priority+"]: ";
		
		if (parent == null) s += "= "+value+", ";
		else s += "--> r"+parent.id+" = "+getValue()+", ";
		
		s += "max = "+getMaxValue()+",  ";
		if (lpIndex >= 0) {
			s += "LP: "+lpIndex+" ";
			s += "["+lpValue+"]";
		}
		
		return s;
	}
}
