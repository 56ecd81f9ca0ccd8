// Stand-in for the host IDE's API of package com.intellij.execution.target, written from this project's calls.
// It holds target configurations, calls the target types registered in plugin.xml and runs what their environments create.
package com.intellij.execution.target

import com.intellij.execution.Platform
import com.intellij.execution.configuration.AbstractRunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.TextComponentAccessor
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises.resolvedPromise
import java.awt.Component
import java.awt.event.ActionListener
import java.nio.file.Path
import java.util.function.Supplier
import javax.swing.Icon

abstract class TargetEnvironmentConfiguration(val typeId: String) {
  var displayName: String = ""

  fun getTargetType(): TargetEnvironmentType<*> = TargetEnvironmentType.EXTENSION_NAME.getExtensionList().firstOrNull { it.id == typeId }
    ?: error("no target type $typeId")

  @Suppress("UNCHECKED_CAST")
  fun createEnvironmentRequest(project: Project?): TargetEnvironmentRequest =
    (getTargetType() as TargetEnvironmentType<TargetEnvironmentConfiguration>).createEnvironmentRequest(project, this)
}

/** SDK data that names a target configuration. */
interface TargetBasedSdkAdditionalData {
  val targetEnvironmentConfiguration: TargetEnvironmentConfiguration?
}

object TargetBasedSdks {
  @JvmStatic fun isBasedOnTargetType(sdk: Sdk, typeId: String): Boolean =
    (sdk.sdkAdditionalData as? TargetBasedSdkAdditionalData)?.targetEnvironmentConfiguration?.typeId == typeId
}

abstract class LanguageRuntimeType<C>(val id: String)

class CustomToolLanguageRuntimeType : LanguageRuntimeType<Any>("custom-tool")

class TargetBrowserHints(val showLocalFsInBrowser: Boolean = true)

abstract class TargetEnvironmentType<C : TargetEnvironmentConfiguration>(val id: String) {
  abstract val displayName: String
  abstract val icon: Icon
  open val helpTopic: String? = null

  abstract fun createEnvironmentRequest(project: Project?, config: C): TargetEnvironmentRequest
  abstract fun createDefaultConfig(): C
  abstract fun duplicateConfig(config: C): C
  abstract fun createSerializer(config: C): PersistentStateComponent<*>
  abstract fun createConfigurable(project: Project, config: C, defaultLanguage: LanguageRuntimeType<*>?, parentConfigurable: Configurable?): Configurable
  open fun initializeNewlyCreated(config: C) {}
  open fun providesNewWizard(project: Project, runtimeType: LanguageRuntimeType<*>?): Boolean = false
  open fun createStepsForNewWizard(project: Project, configToConfigure: C, runtimeType: LanguageRuntimeType<*>?): List<AbstractWizardStepEx>? = null
  open fun createVolumeContributionUI(): TargetSpecificVolumeContributionUI? = null

  interface TargetSpecificVolumeContributionUI

  companion object {
    @JvmField val EXTENSION_NAME = ExtensionPointName<TargetEnvironmentType<*>>("com.intellij.executionTargetType")
  }
}

interface BrowsableTargetEnvironmentType {
  fun <T : Component> createBrowser(project: Project, title: String, textComponentAccessor: TextComponentAccessor<T>, component: T,
                                    configurationSupplier: Supplier<out TargetEnvironmentConfiguration>, targetBrowserHints: TargetBrowserHints): ActionListener
}

interface TargetProgressIndicator {
  /**
   * In this stub the default does nothing, so EMPTY and any indicator that does not override it
   * drop every system line, including the one from environmentPrepared. The IntelliJ interface's
   * default passes the message on to addText as system output.
   */
  fun addSystemLine(message: String) {}

  companion object {
    @JvmField val EMPTY = object : TargetProgressIndicator {}
  }
}

data class HostPort(val host: String, val port: Int)

data class ResolvedPortBinding(val localEndpoint: HostPort, val targetEndpoint: HostPort)

data class TargetPlatform(val platform: Platform)

class PtyOptions

/** A command line for the target, its values already resolved. */
class TargetedCommandLine(private val commands: List<String>, val workingDirectory: String? = null,
                          val environmentVariables: Map<String, String> = emptyMap(), val ptyOptions: PtyOptions? = null) {
  fun collectCommands(): Promise<List<String>> = resolvedPromise(commands)
}

interface TargetEnvironmentRequest {
  val configuration: TargetEnvironmentConfiguration?
  val targetPlatform: TargetPlatform
  val projectPathOnTarget: String
  val uploadVolumes: MutableSet<TargetEnvironment.UploadRoot>
  val downloadVolumes: MutableSet<TargetEnvironment.DownloadRoot>
  val targetPortBindings: MutableSet<TargetEnvironment.TargetPortBinding>
  val localPortBindings: MutableSet<TargetEnvironment.LocalPortBinding>
  fun prepareEnvironment(progressIndicator: TargetProgressIndicator): TargetEnvironment
  fun duplicate(): TargetEnvironmentRequest
}

abstract class BaseTargetEnvironmentRequest : TargetEnvironmentRequest {
  override val uploadVolumes: MutableSet<TargetEnvironment.UploadRoot> = linkedSetOf()
  override val downloadVolumes: MutableSet<TargetEnvironment.DownloadRoot> = linkedSetOf()
  override val targetPortBindings: MutableSet<TargetEnvironment.TargetPortBinding> = linkedSetOf()
  override val localPortBindings: MutableSet<TargetEnvironment.LocalPortBinding> = linkedSetOf()

  /** Tells the progress indicator that the environment is ready. */
  protected fun environmentPrepared(environment: TargetEnvironment, progressIndicator: TargetProgressIndicator) {
    progressIndicator.addSystemLine("environment prepared: ${environment.javaClass.simpleName}")
  }
}

abstract class TargetEnvironment(open val request: TargetEnvironmentRequest) {
  abstract val uploadVolumes: Map<UploadRoot, UploadableVolume>
  abstract val downloadVolumes: Map<DownloadRoot, DownloadableVolume>
  abstract val targetPortBindings: Map<TargetPortBinding, ResolvedPortBinding>
  abstract val localPortBindings: Map<LocalPortBinding, ResolvedPortBinding>
  abstract val targetPlatform: TargetPlatform

  abstract fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process
  abstract fun shutdown()

  /**
   * Persistent and Temporary are plain classes in this stub, so two paths with the same values are
   * not equal. In the IntelliJ API they are data classes and compare by their values.
   */
  sealed class TargetPath {
    class Persistent(val absolutePath: String) : TargetPath() { override fun toString() = absolutePath }
    class Temporary(val hint: String? = null, val parentDirectory: String? = null, val prefix: String? = null) : TargetPath() {
      override fun toString() = "temporary"
    }
  }

  /**
   * UploadRoot and DownloadRoot compare by identity here, unlike the IntelliJ data classes. Adding
   * an equal root twice to a request's linked set therefore keeps both copies.
   */
  class UploadRoot(val localRootPath: Path, val targetRootPath: TargetPath, val removeAtShutdown: Boolean = false) {
    override fun toString() = "$localRootPath -> $targetRootPath"
  }

  class DownloadRoot(val localRootPath: Path?, val targetRootPath: TargetPath) {
    override fun toString() = "${localRootPath ?: "temporary"} <- $targetRootPath"
  }

  /**
   * TargetPortBinding and LocalPortBinding are data classes in the IntelliJ API but plain classes
   * here. Two bindings with the same ports stay distinct in the request's sets.
   */
  class TargetPortBinding(val local: Int?, val target: Int)

  class LocalPortBinding(val local: Int, val target: Int?)

  interface Volume {
    val localRoot: Path
    val targetRoot: String
    fun resolveTargetPath(relativePath: String): String
  }

  interface UploadableVolume : Volume {
    fun upload(relativePath: String, targetProgressIndicator: TargetProgressIndicator)
  }

  interface DownloadableVolume : Volume {
    fun download(relativePath: String, progressIndicator: ProgressIndicator)
  }
}

interface RunConfigurationTargetEnvironmentAdjuster {
  fun adjust(targetEnvironmentRequest: TargetEnvironmentRequest, runConfiguration: RunConfigurationBase<*>)
  fun providesAdditionalRunConfigurationUI(): Boolean
  fun createAdditionalRunConfigurationUI(runConfiguration: AbstractRunConfiguration, sdkGetter: () -> Sdk?): SettingsEditor<AbstractRunConfiguration>?

  interface Factory {
    fun isEnabledFor(sdk: Sdk): Boolean
    fun createAdjuster(sdk: Sdk): RunConfigurationTargetEnvironmentAdjuster

    companion object {
      @JvmField val EP_NAME = ExtensionPointName<Factory>("com.intellij.runConfigurationTargetEnvironmentAdjusterFactory")
    }
  }
}
