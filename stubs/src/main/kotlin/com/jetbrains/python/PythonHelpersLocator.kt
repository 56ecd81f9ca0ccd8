// Stand-in for the host IDE's API of package com.jetbrains.python, written from this project's calls.
package com.jetbrains.python

/** The host's Python helpers: the stand-in ships one small script, written to the system folder on first use. */
object PythonHelpersLocator {
  @JvmStatic fun getHelpersRoot(): java.nio.file.Path {
    val root = java.nio.file.Path.of(com.intellij.openapi.application.PathManager.getSystemPath(), "python-helpers")
    java.nio.file.Files.createDirectories(root)
    val script = root.resolve("remote_sync.py")
    if (!java.nio.file.Files.exists(script)) java.nio.file.Files.writeString(script, "import sys\nprint(sys.version)\n")
    return root
  }
}
