// Stand-in for the host IDE's API of package com.jetbrains.python, written from this project's calls.
package com.jetbrains.python

import com.intellij.lang.Language

class PythonLanguage private constructor() : Language("Python") {
  companion object {
    private val instance = PythonLanguage()
    @JvmStatic fun getInstance(): PythonLanguage = instance
  }
}
