// Stand-in for the host IDE's API of package com.jetbrains.python.psi.impl, written from this project's calls.
package com.jetbrains.python.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.types.PyClassType
import com.jetbrains.python.psi.types.PyType
import com.jetbrains.python.psi.types.TypeEvalContext

/** A class of Python's builtins module, as a type. */
class PyBuiltinClassType(override val name: String) : PyClassType {
  override val pyClass: PyClass = object : PyClass {
    override val name: String get() = this@PyBuiltinClassType.name
    override val qualifiedName: String get() = "builtins.$name"
  }
}

class PyBuiltinCache private constructor() {
  val boolType: PyClassType = PyBuiltinClassType("bool")
  val floatType: PyClassType = PyBuiltinClassType("float")
  val strType: PyClassType = PyBuiltinClassType("str")

  companion object {
    private val instance = PyBuiltinCache()
    @JvmStatic fun getInstance(@Suppress("UNUSED_PARAMETER") element: PsiElement?): PyBuiltinCache = instance
  }
}

/** The plain element of a name in a notebook's Python text: its file, offset and the name. */
class PyReferenceExpressionImpl(private val file: PsiFile, private val offset: Int, private val name: String) : PyReferenceExpression {
  override fun getProject(): Project = file.project
  override fun getContainingFile(): PsiFile = file
  override fun getName(): String = name
  override fun getText(): String = name
  override fun getTextRange(): TextRange = TextRange(offset, offset + name.length)
  override fun getType(context: TypeEvalContext, key: TypeEvalContext.Key): PyType? = null
}
