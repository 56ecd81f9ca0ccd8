// Stand-in for the host IDE's API of package com.intellij.ide.actions, written from this project's calls.
package com.intellij.ide.actions

import java.nio.file.Path

/** Shows a file in the system's file manager: the stand-in prints it. */
object RevealFileAction {
  @JvmStatic fun openFile(file: Path) = println("reveal file: $file")
  @JvmStatic fun openDirectory(dir: Path) = println("reveal folder: $dir")
}
