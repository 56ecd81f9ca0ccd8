// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.data.input.run, written from this project's calls.
package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName

/** Turns an error of a data-input cell into code of the notebook's language that reports it. */
interface JupyterDataInputErrorMessageFactory {
  fun makeErrorMessage(text: String, language: Language): String?

  companion object {
    val EP_NAME = ExtensionPointName<JupyterDataInputErrorMessageFactory>("com.intellij.jupyter.dataInputErrorMessageFactory")
  }
}
