/*
 * Describes one linear relation between flow rates, naming the rates by index into a RateNode
 * array. toLinearConstraint maps each rate to its node's LP variable column and builds a
 * commons-math LinearConstraint. The constructor folds proportional forms with near-equal
 * coefficients into their plain forms, and deleted constraints must be dropped before conversion.
 */
package com.miremex.libraries.fluid;

import java.io.Serializable;

import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.Relationship;

public class RateConstraint implements Serializable {

	private static final long serialVersionUID = 1L;

	enum RateConstraintType {
		R_EQ_0,					// r1 == 0
		R_LE_MAX,				// r1 <= max
		R1_EQ_R2,				// r1 == r2
		R1_PROP_R2, 			// r1/coef1 == r2/coef2
		R1_LEQ_R2, 				// r1 <= r2
		R1_LEQ_R2_PROP, 		// r1*coef1 <= r2*coef2
		R1_PLUS_R2_EQ_R3    	// r1 + r2 == r3
	}

	/**
	 * May differ from the constructor argument after normalization.
	 */
	RateConstraintType type;
	/**
	 * Indexes into the RateNode array; the unused ones are still looked up during conversion.
	 */
	int rate1, rate2, rate3;
	double bound;        		// for R_LE_MAX
	double coef1, coef2; 		// for *_PROP

	/**
	 * Set to exclude the constraint; toLinearConstraint throws if a deleted constraint is still
	 * converted.
	 */
	boolean deleted;
	
	RateConstraint(RateConstraintType type, int rate1, int rate2, int rate3, double bound, double coef1, double coef2) {
		super();
		this.type = type;
		this.rate1 = rate1;
		this.rate2 = rate2;
		this.rate3 = rate3;
		this.bound = bound;
		this.coef1 = coef1;
		this.coef2 = coef2;
		
		// Coefficients within RATE_TOLERANCE of each other make the ratio 1; for example,
		// R1_PROP_R2 with 2.0 and 2.0 becomes R1_EQ_R2, which keeps the coefficients but ignores
		// them afterwards.
		if (type == RateConstraintType.R1_PROP_R2 && Math.abs(coef1-coef2) < Utils.RATE_TOLERANCE) {
			this.type = RateConstraintType.R1_EQ_R2;
		}
			
		if (type == RateConstraintType.R1_LEQ_R2_PROP && Math.abs(coef1-coef2) < Utils.RATE_TOLERANCE) {
			this.type = RateConstraintType.R1_LEQ_R2;
		}
			
		deleted = false;
	}
	
	/**
	 * Uses the possibly normalized type, and the copy starts with deleted false.
	 */
	RateConstraint copy() {
		return new RateConstraint(type, rate1, rate2, rate3, bound, coef1, coef2);
	}
	
	LinearConstraint toLinearConstraint(RateNode[] rateNodes, int numVariables) {
		
		if (deleted) {
			throw new RuntimeException("INTERNAL ERROR: deleted constraint has not been excluded");
		}

		// check 
		switch (type) {
		
		// 2 inputs
		case R1_EQ_R2:
		case R1_PROP_R2:
		case R1_LEQ_R2:
		case R1_LEQ_R2_PROP:
			// If the same index appeared twice, the second coefficient would overwrite the first
			// in the row, so the constraint is rejected.
			if (rate1 == rate2) {
				throw new RuntimeException("INTERNAL ERROR: same rate used twice in constraint " + this);
			}
			break;
		
		// 3 inputs
		case R1_PLUS_R2_EQ_R3:
			if (rate1 == rate2 || rate2 == rate3 || rate1 == rate3) {
				throw new RuntimeException("INTERNAL ERROR: same rate used twice in constraint " + this);
			}
			break;
		
		// 1 input
		default:
		}
		
		// create constraint
		double[] coeffs = new double[numVariables]; // zero by default
		
		// All three lookups run for every type, so rate2 and rate3 must be valid indexes, and each
		// node used needs an lpIndex within numVariables.
		int lp1 = rateNodes[rate1].lpIndex;
		int lp2 = rateNodes[rate2].lpIndex;
		int lp3 = rateNodes[rate3].lpIndex;
		
		switch (type) {
		
		case R_EQ_0:
			coeffs[lp1] = 1;
			return new LinearConstraint(coeffs, Relationship.EQ, 0);
		
		case R_LE_MAX:			
			coeffs[lp1] = 1;
			return new LinearConstraint(coeffs, Relationship.LEQ, bound);
		
		case R1_EQ_R2:
			coeffs[lp1] = 1;
			coeffs[lp2] = -1;
			return new LinearConstraint(coeffs, Relationship.EQ, 0);
		
		// The row is r1/coef1 - r2/coef2 = 0; for example, coef1 2 and coef2 4 give 0.5*r1 -
		// 0.25*r2 = 0, so r2 = 2*r1.
		case R1_PROP_R2:
			coeffs[lp1] = 1/coef1;
			coeffs[lp2] = -1/coef2;
			return new LinearConstraint(coeffs, Relationship.EQ, 0);
		
		case R1_LEQ_R2:
			coeffs[lp1] = 1;
			coeffs[lp2] = -1;
			return new LinearConstraint(coeffs, Relationship.LEQ, 0);
			
		// Here the coefficients multiply rather than divide: coef1*r1 - coef2*r2 <= 0.
		case R1_LEQ_R2_PROP:
			coeffs[lp1] = coef1;
			coeffs[lp2] = -coef2;
			return new LinearConstraint(coeffs, Relationship.LEQ, 0);
		
		// The row is r1 + r2 - r3 = 0.
		case R1_PLUS_R2_EQ_R3:
			coeffs[lp1] = 1;
			coeffs[lp2] = 1;
			coeffs[lp3] = -1;
			return new LinearConstraint(coeffs, Relationship.EQ, 0);
			
		default:
			return null;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		
		if (!(o instanceof RateConstraint)) return false;
		
		RateConstraint c = (RateConstraint) o;
		
		if (c.type != this.type) return false;

		// Only the fields that the type uses are compared, so two R_EQ_0 constraints on the same
		// rate are equal whatever their other fields hold; bound and coefficients are compared
		// exactly.
		switch(type) {
	
		case R_EQ_0:
			if (c.rate1 != this.rate1) return false;
			break;

		case R_LE_MAX:
			if (c.rate1 != this.rate1) return false;
			if (c.bound != this.bound) return false;
			break;
		
		case R1_EQ_R2:
		case R1_LEQ_R2:
			if (c.rate1 != this.rate1) return false;
			if (c.rate2 != this.rate2) return false;
			break;
			
		case R1_PROP_R2:
		case R1_LEQ_R2_PROP:
			if (c.rate1 != this.rate1) return false;
			if (c.rate2 != this.rate2) return false;
			if (c.coef1 != this.coef1) return false;
			if (c.coef2 != this.coef2) return false;
			break;
			
		case R1_PLUS_R2_EQ_R3:
			if (c.rate1 != this.rate1) return false;
			if (c.rate2 != this.rate2) return false;
			if (c.rate3 != this.rate3) return false;
			break;
			
		default:		
		}
		
		return true;
	}
	
	/**
	 * Gives the relation in readable form, as used in the duplicate-rate error messages; for
	 * example, R_LE_MAX on rate 3 with bound 5.0 prints "r3 <= 5.0".
	 */
	@Override
	public String toString() {
		
		switch(type) {
		
		case R_EQ_0:
			return "r"+rate1+" = 0";
		case R_LE_MAX:
			return "r"+rate1+" <= "+bound;
		
		case R1_EQ_R2:
			return "r"+rate1+" = "+"r"+rate2;
		case R1_PROP_R2:
			return "r"+rate1+"/"+coef1+" = "+"r"+rate2+"/"+coef2;
		case R1_LEQ_R2:
			return "r"+rate1+" <= "+"r"+rate2;
		case R1_LEQ_R2_PROP:
			return "r"+rate1+"*"+coef1+" <= "+"r"+rate2+"*"+coef2;
		
		case R1_PLUS_R2_EQ_R3:
			return "r"+rate1+" + "+"r"+rate2+" = "+"r"+rate3;

		default:
			return "Invalid constraint type";
		}		
	}
}
