// Stand-in for the host IDE's API of package com.jetbrains.python.run, written from this project's calls.
package com.jetbrains.python.run

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.remote.PyRemotePathMapper
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import com.jetbrains.python.target.ui.TargetPanelExtension
import java.nio.charset.Charset

/** Makes Python interpreters of one kind of target. */
interface PythonInterpreterTargetEnvironmentFactory {
  fun getPythonTargetInterpreter(sdk: Sdk, project: Project): HelpersAwareTargetEnvironmentRequest?
  fun getPythonTargetInterpreter(sdkAdditionalData: PyTargetAwareAdditionalData, project: Project?): HelpersAwareTargetEnvironmentRequest? = null
  val targetType: TargetEnvironmentType<*>
  fun isMutable(configuration: TargetEnvironmentConfiguration): Boolean?
  fun getDefaultSdkName(project: Project?, data: PyTargetAwareAdditionalData, version: String?): String?
  fun packageManagementSupported(evConfiguration: TargetEnvironmentConfiguration): Boolean?
  fun getPanelExtension(project: Project, configuration: TargetEnvironmentConfiguration): TargetPanelExtension? = null
  fun isFor(configuration: TargetEnvironmentConfiguration): Boolean
  fun needAssociateWithModule(): Boolean = true

  /** Lets a plug-in hide factories. */
  interface Available {
    fun isAvailable(factory: PythonInterpreterTargetEnvironmentFactory): Boolean
  }

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<PythonInterpreterTargetEnvironmentFactory>("Pythonid.interpreterTargetEnvironmentFactory")
    @JvmField val AVAILABLE_EP_NAME = ExtensionPointName<Available>("Pythonid.interpreterTargetEnvironmentFactoryAvailable")

    /** The registered factories that every Available extension lets through. */
    @JvmStatic fun available(): List<PythonInterpreterTargetEnvironmentFactory> =
      EP_NAME.getExtensionList().filter { f -> AVAILABLE_EP_NAME.getExtensionList().all { it.isAvailable(f) } }
  }
}

interface PyCustomProcessHandlerProvider {
  fun tryCreateProcessHandler(process: Process, commandLine: String, charset: Charset, pathMapper: PyRemotePathMapper, runWithPty: Boolean): ProcessHandler?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<PyCustomProcessHandlerProvider>("Pythonid.customProcessHandlerProvider")
  }
}
