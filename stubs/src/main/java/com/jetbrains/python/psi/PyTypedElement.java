// Stand-in for the host IDE's API of package com.jetbrains.python.psi, written from this project's calls.
package com.jetbrains.python.psi;

import com.intellij.psi.PsiElement;
import com.jetbrains.python.psi.types.PyType;
import com.jetbrains.python.psi.types.TypeEvalContext;

public interface PyTypedElement extends PsiElement {
  PyType getType(TypeEvalContext context, TypeEvalContext.Key key);
}
