package org.calrania.major.mutation.operator;

/**
 * The kinds of mutation: binary and unary operator replacement, statement deletion and literal
 * replacement.
 */
public enum MutationOperatorType {
	BIN, UNR, DEL, LIT
}
