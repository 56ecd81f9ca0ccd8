// Stand-in for the host IDE's API of package com.intellij.platform.backend.presentation, written from this project's calls.
package com.intellij.platform.backend.presentation

class TargetPresentation private constructor(val presentableText: String) {
  class Builder(private val text: String) {
    fun presentation() = TargetPresentation(text)
  }

  companion object {
    @JvmStatic fun builder(presentableText: String) = Builder(presentableText)
  }
}
