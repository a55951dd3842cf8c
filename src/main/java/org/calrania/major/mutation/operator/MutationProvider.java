package org.calrania.major.mutation.operator;

import java.util.Collection;
import java.util.List;

/**
 * Tells which mutations apply at a flat name (the parts of a package or class name).
 */
public interface MutationProvider {
	/** The statement kinds that deletion applies to. */
	enum STD_TYPE { CALL, ASSIGN, INC, DEC, RETURN, BREAK, CONT }

	/** The kinds of literal that literal replacement applies to. */
	enum LIT_TYPE { NUMBER, BOOLEAN }

	/** The replacements for symbol sym of the given kind at flatname. */
	Collection<String> getMutationOperators(List<String> flatname, MutationOperatorType kind, String sym);

	boolean isOperatorEnabled(List<String> flatname, MutationOperator op);
}
