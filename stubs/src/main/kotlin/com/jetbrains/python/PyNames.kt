// Stand-in for the host IDE's API of package com.jetbrains.python, written from this project's calls.
package com.jetbrains.python

object PyNames {
  private val keywords = setOf("False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del",
                               "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda",
                               "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield")
  private val identifier = Regex("[\\p{L}\\p{Nl}_][\\p{L}\\p{Nl}\\p{Nd}\\p{Mn}\\p{Mc}\\p{Pc}]*")

  /** A Python name: an identifier that is not a keyword. */
  @JvmStatic fun isIdentifier(name: String): Boolean = identifier.matches(name) && name !in keywords
}
