// Stand-in for the host IDE's API of package com.intellij.psi, written from this project's calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** A file's PSI: the stand-in keeps the project, the file and its language; the text is the file's document. */
public class PsiFile implements PsiElement {
  private final Project project;
  private final VirtualFile virtualFile;
  private final Language language;

  public PsiFile(Project project, VirtualFile virtualFile, Language language) {
    this.project = project;
    this.virtualFile = virtualFile;
    this.language = language;
  }

  public PsiFile(Project project, VirtualFile virtualFile) { this(project, virtualFile, PlainTextLanguage.INSTANCE); }

  @Override public Project getProject() { return project; }

  @Override public PsiFile getContainingFile() { return this; }

  public VirtualFile getVirtualFile() { return virtualFile; }

  public Language getLanguage() { return language; }

  public PsiManager getManager() { return PsiManager.getInstance(project); }
}
