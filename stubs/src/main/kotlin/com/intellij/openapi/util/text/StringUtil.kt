// Stand-in for the host IDE's API of package com.intellij.openapi.util.text, written from this project's calls.
package com.intellij.openapi.util.text

object StringUtil {
  /** Cuts [text] to [maxLength] characters with "…" in the middle, keeping [suffixLength] characters of its end. */
  @JvmStatic fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    val prefixLength = maxLength - suffixLength - 1
    return text.take(prefixLength) + "\u2026" + text.takeLast(suffixLength)
  }

  @JvmStatic fun escapeXmlEntities(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
