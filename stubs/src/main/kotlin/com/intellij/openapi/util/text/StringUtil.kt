// Stand-in for the host IDE's API of package com.intellij.openapi.util.text, written from this project's calls.
package com.intellij.openapi.util.text

object StringUtil {
  /** Doubles '_' and '&' so that a text shows them instead of taking them as mnemonics. */
  @JvmStatic fun escapeMnemonics(text: String): String = text.replace("_", "__").replace("&", "&&")

  /** Escapes backslashes, quotes and control characters as in a character or string literal. */
  @JvmStatic fun escapeCharCharacters(text: String): String = buildString {
    for (c in text) when (c) {
      '\\' -> append("\\\\"); '\'' -> append("\\'"); '"' -> append("\\\""); '\n' -> append("\\n"); '\r' -> append("\\r")
      '\t' -> append("\\t"); '\b' -> append("\\b"); '\u000c' -> append("\\f")
      else -> append(c)
    }
  }
}
