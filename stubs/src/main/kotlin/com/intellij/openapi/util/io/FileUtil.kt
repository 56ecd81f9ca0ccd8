// Stand-in for the host IDE's API of package com.intellij.openapi.util.io, written from this project's calls.
package com.intellij.openapi.util.io

import java.io.File
import java.nio.file.Files

object FileUtil {
  /**
   * The suffix comes before the random part here; the IDE ends the name with it.
   */
  @JvmStatic fun createTempDirectory(prefix: String, suffix: String?): File = Files.createTempDirectory(prefix + (suffix ?: "")).toFile()

  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  /** Drops "." and empty parts and resolves ".." in a path with the given separator. */
  @JvmStatic fun toCanonicalPath(path: String, separatorChar: Char, removeLastSlash: Boolean): String {
    val absolute = path.startsWith(separatorChar)
    val parts = ArrayDeque<String>()
    for (part in path.split(separatorChar)) when (part) {
      "", "." -> {}
      ".." -> if (parts.isNotEmpty() && parts.last() != "..") parts.removeLast() else if (!absolute) parts.addLast(part)
      else -> parts.addLast(part)
    }
    val joined = parts.joinToString(separatorChar.toString())
    val result = if (absolute) separatorChar + joined else joined
    return if (!removeLastSlash && path.endsWith(separatorChar) && joined.isNotEmpty()) result + separatorChar else result
  }
}
