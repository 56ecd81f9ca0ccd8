// Stand-in for the host IDE's API of package com.intellij.psi, written from this project's calls.
// Java, as in the host: callers read `element.textRange` and implementers override `getTextRange()`.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

public interface PsiElement {
  Project getProject();
  PsiFile getContainingFile();
  /**
   * The host's PsiElement declares these without bodies; this stub gives them defaults of null,
   * empty text and an empty range.
   */
  default PsiElement getParent() { return null; }
  default PsiElement getFirstChild() { return null; }
  default PsiElement getPrevSibling() { return null; }
  default TextRange getTextRange() { return new TextRange(0, 0); }
  default String getText() { return ""; }
  default TextRange getTextRangeInParent() {
    PsiElement parent = getParent();
    return parent == null ? getTextRange() : getTextRange().shiftLeft(parent.getTextRange().getStartOffset());
  }
  default PsiReference getReference() { return null; }
  default int getTextOffset() { return getTextRange().getStartOffset(); }
  default GlobalSearchScope getResolveScope() { return GlobalSearchScope.projectScope(getProject()); }
  default SearchScope getUseScope() { return getResolveScope(); }
  default boolean isEquivalentTo(PsiElement another) { return equals(another); }
}
