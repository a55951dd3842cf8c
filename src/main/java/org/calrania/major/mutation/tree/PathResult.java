/*
 * Error that carries a found node path out of a TreeScanner, unwinding the scan in getPath.
 */
package org.calrania.major.mutation.tree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.List;

class PathResult extends Error {
	/* ---------- Instance Constructors/Data Members ---------- */
	private static final long serialVersionUID = 1L;
	List<JCTree> path;

	PathResult(List<JCTree> path) {
		this.path = path;
	}
}
