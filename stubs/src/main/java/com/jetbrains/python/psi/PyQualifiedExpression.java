// Stand-in for the host IDE's API of package com.jetbrains.python.psi, written from this project's calls.
package com.jetbrains.python.psi;

public interface PyQualifiedExpression extends PyTypedElement {
  String getName();
}
