// Stand-in for the host IDE's API of package com.intellij.psi, written from this project's calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

/** An element of a file: the file it is in and, where known, its text and offset. */
public class PsiTextElement implements PsiElement {
  private final PsiFile file;
  private final TextRange range;
  private final String text;

  public PsiTextElement(PsiFile file, int offset, String text) {
    this.file = file;
    this.range = new TextRange(offset, offset + text.length());
    this.text = text;
  }

  public PsiTextElement(PsiFile file) { this(file, 0, ""); }

  @Override public Project getProject() { return file.getProject(); }

  @Override public PsiFile getContainingFile() { return file; }

  @Override public String getText() { return text; }

  @Override public TextRange getTextRange() { return range; }
}
