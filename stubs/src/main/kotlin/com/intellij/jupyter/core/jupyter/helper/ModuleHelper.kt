// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.helper, written from this project's calls.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

/** The module's folder: the stand-in's one module is the project folder. */
val Module.baseDir: VirtualFile? get() = project.baseDir
