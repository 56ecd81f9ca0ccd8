// Stand-in for the host IDE's API of package com.intellij.openapi.util.text, written from this project's calls.
package com.intellij.openapi.util.text

/** Compares strings with runs of digits taken as numbers: "a2" before "a10". */
class NaturalComparator : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val x = Regex("\\d+|\\D+").findAll(a).map { it.value }.toList()
    val y = Regex("\\d+|\\D+").findAll(b).map { it.value }.toList()
    for ((p, q) in x.zip(y)) {
      val c = if (p[0].isDigit() && q[0].isDigit()) p.toBigInteger().compareTo(q.toBigInteger()).takeIf { it != 0 } ?: p.compareTo(q) else p.compareTo(q)
      if (c != 0) return c
    }
    return x.size - y.size
  }

  companion object {
    @JvmField val INSTANCE = NaturalComparator()
  }
}

object StringUtil {
  /** Doubles each '_' and '&' so that a menu shows them instead of taking them as mnemonics. */
  @JvmStatic fun escapeMnemonics(text: String): String = text.replace("_", "__").replace("&", "&&")

  /** Cuts [text] to [maxLength] characters with "…" in the middle, keeping [suffixLength] characters of its end. */
  @JvmStatic fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    val prefixLength = maxLength - suffixLength - 1
    return text.take(prefixLength) + "\u2026" + text.takeLast(suffixLength)
  }

  @JvmStatic fun escapeXmlEntities(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
