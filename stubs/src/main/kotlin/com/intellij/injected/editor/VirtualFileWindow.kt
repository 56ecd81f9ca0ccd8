// Stand-in for the host IDE's API of package com.intellij.injected.editor, written from this project's calls.
package com.intellij.injected.editor

import com.intellij.openapi.vfs.VirtualFile

/** The file of injected text, inside its host file [delegate]. */
class VirtualFileWindow(val delegate: VirtualFile) : VirtualFile(delegate.toNioPath())
