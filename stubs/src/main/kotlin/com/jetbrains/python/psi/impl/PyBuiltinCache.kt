// Stand-in for the host IDE's API of package com.jetbrains.python.psi.impl, written from this project's calls.
package com.jetbrains.python.psi.impl

import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.types.PyClassType
import com.jetbrains.python.psi.types.PyClassTypeImpl

/** The types of Python's builtins module's classes, for the file of an element. */
class PyBuiltinCache private constructor(private val element: PsiElement) {
  private fun type(name: String): PyClassType = PyClassTypeImpl(PyClass("builtins.$name", element.containingFile), false)

  val boolType: PyClassType get() = type("bool")
  val floatType: PyClassType get() = type("float")
  val strType: PyClassType get() = type("str")

  companion object {
    @JvmStatic fun getInstance(element: PsiElement): PyBuiltinCache = PyBuiltinCache(element)
  }
}
