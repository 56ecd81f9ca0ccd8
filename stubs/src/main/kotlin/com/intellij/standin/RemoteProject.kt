// Stand-in IDE: the project's remote settings (<project>/.idea/remote.json: SSH configurations, web servers, target
// configurations, Python SDKs and the project's SDK), the project's start and close, and the message bus topics.
package com.intellij.standin

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.extensions.ExtensionBean
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfigurationBase
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetType
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebDeploymentTargetType
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebServerConfig
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebServers
import com.jetbrains.python.sdk.ModuleSdks
import com.jetbrains.python.sdk.flavors.PyFlavorAndData
import com.jetbrains.python.sdk.flavors.PyFlavorData
import com.jetbrains.python.sdk.flavors.VirtualEnvSdkFlavor
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path

@JsonInclude(JsonInclude.Include.NON_NULL)
data class TargetEntry(val name: String, val typeId: String, val state: Map<String, Any?> = emptyMap())

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SdkEntry(val name: String, val target: String? = null, val interpreterPath: String? = null, val runAsRootViaSudo: Boolean = false)

@JsonInclude(JsonInclude.Include.NON_NULL)
data class RemoteSettings(
  val sshConfigs: List<SshConfig> = emptyList(),
  val webServers: List<WebServerConfig> = emptyList(),
  val targets: List<TargetEntry> = emptyList(),
  val sdks: List<SdkEntry> = emptyList(),
  val projectSdk: String? = null,
  val defaultWebServer: String? = null,
)

/** The open project's remote settings as the host holds them. */
object RemoteProject {
  private val mapper = jacksonObjectMapper()
  var settings = RemoteSettings()
  val targets = linkedMapOf<String, TargetEnvironmentConfiguration>()
  var changed = false

  fun file(project: Project): Path = project.basePath.resolve(".idea/remote.json")

  fun target(name: String): TargetEnvironmentConfiguration = targets[name] ?: error("no target configuration $name")

  fun projectSdk(project: Project): Sdk? = ModuleSdks.byProject[project]?.let { ProjectJdkTable.getInstance().findJdk(it) }

  fun load(project: Project) {
    // All remote settings come from the one JSON file, whereas the IDE keeps SSH configurations,
    // web servers and SDKs in its own settings stores; a missing file gives empty settings.
    settings = if (Files.exists(file(project))) mapper.readValue(file(project).toFile()) else RemoteSettings()
    changed = false
    SshConfigManager.getInstance(project).configs.apply { clear(); addAll(settings.sshConfigs) }
    WebServers.getInstance(project).apply { servers.clear(); servers.addAll(settings.webServers); defaultServerId = settings.defaultWebServer }
    targets.clear()
    for (entry in settings.targets) {
      val type = TargetEnvironmentType.EXTENSION_NAME.getExtensionList().firstOrNull { it.id == entry.typeId }
      if (type == null) { println("target ${entry.name}: type ${entry.typeId} is not registered"); continue }
      val config = type.createDefaultConfig()
      config.displayName = entry.name
      serializer(type, config).let { s -> s.loadState(s.getState()!!.also { it.loadFrom(entry.state) }) }
      (config as? SshTargetEnvironmentConfigurationBase)?.let { it.sshUiData = it.findSshConfig(project) }
      targets[entry.name] = config
    }
    val table = ProjectJdkTable.getInstance().allJdks
    table.clear()
    for (entry in settings.sdks) {
      val data = PyTargetAwareAdditionalData(PyFlavorAndData(PyFlavorData.Empty, VirtualEnvSdkFlavor.getInstance())).apply {
        targetEnvironmentConfiguration = entry.target?.let { targets[it] }
        interpreterPath = entry.interpreterPath
        isRunAsRootViaSudo = entry.runAsRootViaSudo
      }
      table.add(Sdk(entry.interpreterPath ?: "", entry.name, data))
    }
    synchronized(ModuleSdks.byProject) { settings.projectSdk?.let { ModuleSdks.byProject[project] = it } ?: ModuleSdks.byProject.remove(project) }
  }

  @Suppress("UNCHECKED_CAST")
  fun serializer(type: TargetEnvironmentType<*>, config: TargetEnvironmentConfiguration): PersistentStateComponent<BaseState> =
    (type as TargetEnvironmentType<TargetEnvironmentConfiguration>).createSerializer(config) as PersistentStateComponent<BaseState>

  /** Writes the settings back when a command changed them; targets of types not registered now stay as they were. */
  fun save(project: Project): Path? {
    // SDKs our code added to the SDK table are saved with the module's SDK.
    val added = ProjectJdkTable.getInstance().allJdks.filter { sdk -> settings.sdks.none { it.name == sdk.name } }
      .map { SdkEntry(it.name, (it.sdkAdditionalData as? PyTargetAwareAdditionalData)?.targetEnvironmentConfiguration?.displayName, it.homePath) }
    if (!changed && added.isEmpty() && ModuleSdks.byProject[project] == settings.projectSdk) return null
    val kept = settings.targets.filter { it.name !in targets }
    val saved = targets.map { (name, config) -> TargetEntry(name, config.typeId, serializer(config.getTargetType(), config).getState()!!.toMap()) }
    settings = settings.copy(targets = kept + saved, sdks = settings.sdks + added, projectSdk = ModuleSdks.byProject[project], defaultWebServer = WebServers.getInstance(project).defaultServerId)
    Files.createDirectories(file(project).parent)
    mapper.writerWithDefaultPrettyPrinter().writeValue(file(project).toFile(), settings)
    changed = false
    return file(project)
  }
}

/** The listeners plugin.xml registers for a topic; one that does not apply is left out. */
fun <T : Any> StandInIde.listeners(topic: Class<T>): List<T> = plugin.listeners.filter { it.topic == topic.name }.mapNotNull { entry ->
  val ctor = Class.forName(entry.className).declaredConstructors.first().apply { isAccessible = true }
  try { topic.cast(if (ctor.parameterCount == 1) ctor.newInstance(project) else ctor.newInstance()) }
  catch (e: java.lang.reflect.InvocationTargetException) { if (e.cause is ExtensionNotApplicableException) null else throw e.cause ?: e }
}

/** Opens the project as the host does: the host's own target types, the remote settings, project-opened listeners, startup activities. */
fun StandInIde.startProject() {
  for (type in listOf(SshTargetType(), WebDeploymentTargetType())) ExtensionsArea.register(TargetEnvironmentType.EXTENSION_NAME.name, ExtensionBean(emptyMap()) { type })
  RemoteProject.load(project)
  synchronized(ProjectManager.getInstance().open) { ProjectManager.getInstance().open.add(project) }
  listeners(ProjectManagerListener::class.java).forEach { it.projectOpened(project) }
  // Startup activities run one after another, and this call waits for each to finish, whereas the
  // IDE runs them in the background after the project has opened.
  runBlocking { ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").getExtensionList().forEach { it.execute(project) } }
  ApplicationManager.getApplication().waitForBackgroundWork()
}

/** Waits for the background work (the sync executor), closes the project, saves the remote settings and disposes the services. */
fun StandInIde.closeProject() {
  val app = ApplicationManager.getApplication()
  app.waitForBackgroundWork()
  listeners(ProjectCloseListener::class.java).forEach { it.projectClosed(project) }
  synchronized(ProjectManager.getInstance().open) { ProjectManager.getInstance().open.remove(project) }
  RemoteProject.save(project)?.let { println("file written: $it") }
  app.waitForBackgroundWork()
  app.disposeServices()
}
