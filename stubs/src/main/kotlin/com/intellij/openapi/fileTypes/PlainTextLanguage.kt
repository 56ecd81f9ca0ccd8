// Stand-in for the host IDE's API of package com.intellij.openapi.fileTypes, written from this project's calls.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

class PlainTextLanguage private constructor() : Language("TEXT") {
  companion object {
    @JvmField val INSTANCE = PlainTextLanguage()
  }
}
