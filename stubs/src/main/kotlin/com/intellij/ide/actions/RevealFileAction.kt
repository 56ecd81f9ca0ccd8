// Stand-in for the host IDE's API of package com.intellij.ide.actions, written from this project's calls.
package com.intellij.ide.actions

import java.nio.file.Path

object RevealFileAction {
  /** Shows the file in the system's file manager: the stand-in prints it. */
  @JvmStatic fun openFile(file: Path) = println("reveal in file manager: $file")
}
