// Stand-in for the host IDE's API of package com.jetbrains.python.statistics, written from this project's calls.
package com.jetbrains.python.statistics

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules as projectModules

val Project.modules: Array<Module> get() = projectModules
