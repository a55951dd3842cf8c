/*
 * Marker exception thrown to stop a tree scan once a matching tag is found.
 */
package org.calrania.major.mutation.tree;

final class FoundKindException extends RuntimeException {
	/* ---------- Instance Constructors/Data Members ---------- */
	public static final long serialVersionUID = 1L;
}
