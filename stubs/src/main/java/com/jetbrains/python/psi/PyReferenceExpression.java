// Stand-in for the host IDE's API of package com.jetbrains.python.psi, written from this project's calls.
package com.jetbrains.python.psi;

/** A name used in Python code; the stand-in makes one for the identifier at an offset of a notebook's text. */
public interface PyReferenceExpression extends PyQualifiedExpression {
}
