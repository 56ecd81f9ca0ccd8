// Stand-in for the host IDE's API of package com.jetbrains.python.psi.types, written from this project's calls.
package com.jetbrains.python.psi.types

import com.jetbrains.python.psi.PyClass

interface PyType {
  val name: String?
}

interface PyClassType : PyType {
  val pyClass: PyClass
}

/** The context of type inference; the stand-in's types are fixed, so it holds nothing. */
class TypeEvalContext {
  class Key
}
