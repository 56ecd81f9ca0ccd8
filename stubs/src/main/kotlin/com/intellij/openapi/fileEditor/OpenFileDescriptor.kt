// Stand-in for the host IDE's API of package com.intellij.openapi.fileEditor, written from this project's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A place in a file; navigating to it prints the file and offset (the stand-in shows no editor). */
class OpenFileDescriptor(val project: Project, val file: VirtualFile?, val offset: Int) {
  fun navigate(requestFocus: Boolean) = println("navigate: ${file?.name} offset $offset")
}
