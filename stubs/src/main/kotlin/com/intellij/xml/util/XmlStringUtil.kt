// Stand-in for the host IDE's API of package com.intellij.xml.util, written from this project's calls.
package com.intellij.xml.util

object XmlStringUtil {
  @JvmStatic fun escapeString(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
