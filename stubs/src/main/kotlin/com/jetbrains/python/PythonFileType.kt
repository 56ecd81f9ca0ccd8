// Stand-in for the host IDE's API of package com.jetbrains.python (PythonFileType), written from this project's calls.
package com.jetbrains.python

class PythonFileType private constructor() {
  val defaultExtension = "py"

  companion object {
    @JvmField val INSTANCE = PythonFileType()
  }
}
