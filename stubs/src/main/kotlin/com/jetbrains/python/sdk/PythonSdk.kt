// Stand-in for the host IDE's API of package com.jetbrains.python.sdk, written from this project's calls.
package com.jetbrains.python.sdk

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import java.io.File

/** The project's interpreter: the machine's /usr/bin/python3, when it is there. */
val Project.pythonSdk: Sdk? get() = "/usr/bin/python3".takeIf { File(it).canExecute() }?.let { Sdk(it) }
