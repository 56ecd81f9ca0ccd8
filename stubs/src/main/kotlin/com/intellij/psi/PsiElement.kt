// Stand-in for the host IDE's API of package com.intellij.psi, written from this project's calls.
package com.intellij.psi

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.tree.IElementType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiParser

interface PsiNamedElement : PsiElement {
  fun getName(): String?
  fun setName(name: String): PsiElement
}

fun interface PsiReference {
  fun resolve(): PsiElement?
}

/** A file; a notebook's PSI is parsed from its editor's document (cells, their markers and Python statements). */
open class PsiFile(private val project: Project, val virtualFile: VirtualFile) : PsiElement {
  override fun getProject(): Project = project
  override fun getContainingFile(): PsiFile = this
  val originalFile: PsiFile get() = this
  val manager: PsiManager get() = PsiManager.getInstance(project)
  /** A notebook's language (JupyterPython), else plain text. */
  val language: Language get() = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it)?.notebookOrNull?.language } ?: PlainTextLanguage.INSTANCE
  val document: Document? get() = virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }
  override fun getText(): String = document?.text.orEmpty()
  override fun getTextRange(): TextRange = TextRange(0, text.length)
  val children: List<PsiTreeElement> by lazy { if (virtualFile?.extension == "ipynb") JupyterPsiParser.parse(this) else emptyList() }
  override fun getFirstChild(): PsiElement? = children.firstOrNull()

  /** The deepest element at [offset]. */
  fun findElementAt(offset: Int): PsiElement? {
    var found: PsiTreeElement = children.firstOrNull { offset in it.textRange } ?: return null
    while (true) found = found.kids.firstOrNull { offset in it.textRange } ?: return found
  }
}

/** An element of a parsed file, with children. */
open class PsiTreeElement(private val containingFile: PsiFile, private val textRange: TextRange) : PsiElement {
  open val elementType: IElementType? get() = null
  private var parent: PsiElement? = null
  val kids = mutableListOf<PsiTreeElement>()
  override fun getContainingFile(): PsiFile = containingFile
  override fun getTextRange(): TextRange = textRange
  override fun getParent(): PsiElement? = parent
  override fun getProject(): Project = containingFile.project
  override fun getText(): String = textRange.substring(containingFile.text)
  override fun getFirstChild(): PsiElement? = kids.firstOrNull()
  override fun getPrevSibling(): PsiElement? = (parent as? PsiTreeElement)?.kids?.let { it.getOrNull(it.indexOf(this) - 1) }
  fun add(child: PsiTreeElement) { child.parent = this; kids.add(child) }
}

class PsiWhiteSpace(file: PsiFile, range: TextRange) : PsiTreeElement(file, range)
class PsiComment(file: PsiFile, range: TextRange) : PsiTreeElement(file, range)

/** An element of a file: the stand-in keeps only the file it is in. */
class PsiTextElement(private val containingFile: PsiFile) : PsiElement {
  override fun getContainingFile(): PsiFile = containingFile
  override fun getProject(): Project = containingFile.project
}

/** A file or a folder. */
interface PsiFileSystemItem {
  val virtualFile: VirtualFile?
}

/** A folder of the project: finds the files in it. */
class PsiDirectory(val project: Project, override val virtualFile: VirtualFile) : PsiFileSystemItem {
  fun findFile(name: String): PsiFile? = virtualFile.findChild(name)?.takeIf { !it.isDirectory }?.let { PsiFile(project, it) }
}

/** An element another language can be injected into. */
interface PsiLanguageInjectionHost : PsiElement

class PsiManager private constructor(val project: Project) {
  /**
   * This stub builds a new PsiFile on every call, even for a folder, where the host returns null.
   */
  fun findFile(file: VirtualFile): PsiFile? = PsiFile(project, file)
  fun findDirectory(file: VirtualFile): PsiDirectory? = file.takeIf { it.isDirectory }?.let { PsiDirectory(project, it) }

  companion object {
    /**
     * This stub makes a new manager on each call, where the host keeps one per project.
     */
    @JvmStatic fun getInstance(project: Project) = PsiManager(project)
  }
}

class PsiDocumentManager private constructor() {
  fun getDocument(file: PsiFile): Document? = file.document

  companion object {
    private val instance = PsiDocumentManager()
    /**
     * This stub ignores the project and shares one instance, where the host keeps one per project.
     */
    @JvmStatic fun getInstance(project: Project) = instance
  }
}
