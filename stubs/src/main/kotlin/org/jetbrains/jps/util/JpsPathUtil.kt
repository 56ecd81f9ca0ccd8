// Stand-in for the host IDE's API of package org.jetbrains.jps.util, written from this project's calls.
package org.jetbrains.jps.util

object JpsPathUtil {
  @JvmStatic fun urlToPath(url: String): String = runCatching { java.nio.file.Path.of(java.net.URI(url)).toString() }.getOrDefault(url.removePrefix("file://"))
}
