// Stand-in for the host IDE's API of package com.intellij.sql.psi.impl, written from this project's calls.
package com.intellij.sql.psi.impl

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.injection.InjectedFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** SQL text injected into a host file at [hostRange]. */
class SqlFileImpl(project: Project, window: VirtualFileWindow, override val hostRange: TextRange) : PsiFile(project, window), InjectedFile {
  override fun getTextRange(): TextRange = TextRange(0, hostRange.length)
}
