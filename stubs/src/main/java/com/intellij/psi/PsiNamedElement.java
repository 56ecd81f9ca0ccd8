// Stand-in for the host IDE's API of package com.intellij.psi, written from this project's calls.
package com.intellij.psi;

public interface PsiNamedElement extends PsiElement {
  String getName();

  PsiElement setName(String name);
}
