// Stand-in for the host IDE's API of package com.jetbrains.python.sdk, written from this project's calls.
// The SDK of the project's one module is the "projectSdk" of <project>/.idea/remote.json.
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import java.io.File
import java.util.WeakHashMap

object ModuleSdks {
  val byProject = WeakHashMap<Project, String>()
}

/**
 * Setting null throws here; the IDE clears the module's SDK instead.
 */
var Module.pythonSdk: Sdk?
  get() = synchronized(ModuleSdks.byProject) { ModuleSdks.byProject[project] }?.let { ProjectJdkTable.getInstance().findJdk(it) }
  set(sdk) { synchronized(ModuleSdks.byProject) { ModuleSdks.byProject[project] = sdk!!.name } }

object PythonSdkType {
  @JvmStatic fun isRunAsRootViaSudo(sdk: Sdk): Boolean = (sdk.sdkAdditionalData as? PyTargetAwareAdditionalData)?.isRunAsRootViaSudo ?: false
}

/** The project's interpreter: the machine's /usr/bin/python3 (or the one the system property standin.python names), when it is there. */
val Project.pythonSdk: Sdk? get() = System.getProperty("standin.python", "/usr/bin/python3").takeIf { File(it).canExecute() }?.let { Sdk(it) }
