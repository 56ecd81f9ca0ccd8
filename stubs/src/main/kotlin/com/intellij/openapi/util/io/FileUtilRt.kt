// Stand-in for the host IDE's API of package com.intellij.openapi.util.io, written from this project's calls.
package com.intellij.openapi.util.io

object FileUtilRt {
  /** The name without its last extension: "a.b.ipynb" gives "a.b". */
  @JvmStatic fun getNameWithoutExtension(name: String): String = name.lastIndexOf('.').let { if (it < 0) name else name.substring(0, it) }
}
