package org.calrania.major.mutation.operator;

/**
 * The mutation operators that can be turned off, each with the option -XMutator:-NAME.
 */
public enum MutationOperator {
	/** Arithmetic operator replacement */
	AOR,
	/** Logical operator replacement */
	LOR,
	/** Shift operator replacement */
	SOR,
	/** Conditional operator replacement (&amp;&amp;, ||) */
	COR,
	/** Relational operator replacement */
	ROR,
	/** Unary operator replacement */
	ORU,
	/** Statement deletion */
	STD,
	/** Literal value replacement */
	LVR
}
