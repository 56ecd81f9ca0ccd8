// Stand-in for the host IDE's API of package com.intellij.psi, written from this project's calls.
// In Java, so that our Kotlin code can both override its getters and read them as properties, as with the host's.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

public interface PsiElement {
  Project getProject();

  PsiFile getContainingFile();

  default String getText() { return null; }

  default TextRange getTextRange() { return null; }

  default int getTextOffset() {
    TextRange range = getTextRange();
    return range == null ? 0 : range.getStartOffset();
  }

  default GlobalSearchScope getResolveScope() { return GlobalSearchScope.projectScope(getProject()); }

  default SearchScope getUseScope() { return getResolveScope(); }

  default boolean isEquivalentTo(PsiElement another) { return this == another; }
}
