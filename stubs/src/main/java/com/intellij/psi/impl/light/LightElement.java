// Stand-in for the host IDE's API of package com.intellij.psi.impl.light, written from this project's calls.
package com.intellij.psi.impl.light;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

/** An element that stands in no file's tree; subclasses say where it is. */
public abstract class LightElement implements PsiElement {
  private final PsiManager manager;
  private final Language language;

  protected LightElement(PsiManager manager, Language language) {
    this.manager = manager;
    this.language = language;
  }

  public PsiManager getManager() { return manager; }

  public Language getLanguage() { return language; }

  @Override public Project getProject() { return manager.getProject(); }

  @Override public PsiFile getContainingFile() { return null; }

  @Override public abstract String toString();
}
