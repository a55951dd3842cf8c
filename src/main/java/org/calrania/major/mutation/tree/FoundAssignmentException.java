/*
 * Marker exception thrown to stop a tree scan once an assignment is found.
 */
package org.calrania.major.mutation.tree;

final class FoundAssignmentException extends RuntimeException {
	/* ---------- Instance Constructors/Data Members ---------- */
	public static final long serialVersionUID = 1L;
}
