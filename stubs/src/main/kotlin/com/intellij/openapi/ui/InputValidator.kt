// Stand-in for the host IDE's API of package com.intellij.openapi.ui, written from this project's calls.
package com.intellij.openapi.ui

/** Checks what is typed into a name field: checkInput enables OK, canClose lets the dialog close. */
interface InputValidator {
  fun checkInput(inputString: String): Boolean
  fun canClose(inputString: String): Boolean
}

interface InputValidatorEx : InputValidator {
  fun getErrorText(inputString: String): String?
}
