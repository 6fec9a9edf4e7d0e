/*
 * Builds boolean condition trees: or, and and xor wrap their operands in a List node, not wraps
 * one condition in a Negation node, and leaf tests such as Restriction subclass Condition
 * directly, so a tree nests to any depth.
 */
package com.alterel.tm.dba.core;

import java.util.Arrays;
import java.util.Collection;

/**
 * Abstract condition
 *
 */
public abstract class Condition {

	public enum BooleanOperator {
		and, // p and q
		or,	// p or q
		/**
		 * Unlike the other three, not() builds a Negation, never a List.
		 */
		not, // neq(p)
		xor // p xor q
	}

	/**
	 * Boolean operator between operands (sub conditions)
	 *
	 */
	public static class List extends Condition {
		private BooleanOperator operator;
		private Collection<Condition> operands;
		
		public List(BooleanOperator operator, Condition ... operands) {
			// A varargs call with no operands, such as Condition.or(), fails here.
			if (operands.length == 0)
				throw new IllegalArgumentException("Operands list is empty");
			this.operator = operator;
			// Arrays.asList keeps the caller's array as its backing store, so the collection is
			// fixed-size and reflects later writes to that array.
			this.operands = Arrays.asList(operands);
		}
		
		public BooleanOperator getOperator() {
			return operator;
		}
		
		public Collection<Condition> getOperands() {
			return operands;
		}
		
	}
	
	/**
	 * Condition for negation
	 *
	 */
	public static class Negation extends Condition {
		private Condition condition;
		
		public Negation(Condition condition) {
			this.condition = condition;
		}
		
		public Condition getCondition() {
			return condition;
		}
	}
	
	/** Logical OR */
	public static Condition or(Condition ... operands) {
		return new List(BooleanOperator.or, operands);
	}
	
	/** Logical AND */
	public static Condition and(Condition ... operands) {
		return new List(BooleanOperator.and, operands);
	}
	
	/** Logical XOR */
	public static Condition xor(Condition ... operands) {
		return new List(BooleanOperator.xor, operands);
	}
	
	/** Logical negation */
	public static Condition not(Condition condition) {
		return new Negation(condition);
	}
	
}
