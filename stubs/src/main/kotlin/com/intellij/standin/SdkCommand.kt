// Stand-in IDE: the launcher's `sdk [use <name>]` command. It runs the Python interpreter machinery our plug-in
// registers: factories (and which are available), helpers upload, run-configuration adjusters, upload-root handlers,
// the remote SDK usages providers, the credentials converters; `use` tells the module-roots listeners, `add` the SDK table's.
package com.intellij.standin

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.target.RunConfigurationTargetEnvironmentAdjuster
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.python.community.execService.impl.TargetEnvironmentRequestHandler
import com.intellij.remote.RemoteConnectionCredentialsWrapper
import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.remote.WebDeploymentCredentialsHolder
import com.jetbrains.plugins.remotesdk.RemoteSdkUsagesProvider
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshRemoteEnvironmentRequest
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebServers
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.run.target.ConnectionCredentialsToTargetConfigurationConverter
import com.jetbrains.python.sdk.ModuleSdks
import com.jetbrains.python.sdk.flavors.PyFlavorAndData
import com.jetbrains.python.sdk.flavors.PyFlavorData
import com.jetbrains.python.sdk.flavors.VirtualEnvSdkFlavor
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import kotlinx.coroutines.runBlocking

fun StandInIde.sdkCommand(words: List<String>) {
  if (words.firstOrNull() == "use") return useSdk(words[1])
  if (words.firstOrNull() == "add") return addSdk(words[1], words[2])
  val factories = PythonInterpreterTargetEnvironmentFactory.EP_NAME.getExtensionList()
  val available = PythonInterpreterTargetEnvironmentFactory.available()
  factories.forEach { println("factory ${it.javaClass.simpleName}: " + if (it in available) "available" else "hidden") }
  println("project SDK: ${RemoteProject.projectSdk(project)}")
  for (sdk in ProjectJdkTable.getInstance().allJdks) {
    val data = sdk.sdkAdditionalData as? PyTargetAwareAdditionalData
    val config = data?.targetEnvironmentConfiguration
    if (config == null) { println("sdk ${sdk.name}: ${sdk.homePath}"); continue }
    println("sdk ${sdk.name}: target ${config.displayName} (${config.typeId})")
    // Every registered factory runs the SDKs it is for; Available only hides factories from new-interpreter choices.
    for (factory in factories.filter { it.isFor(config) }) {
      println("  ${factory.javaClass.simpleName}: default name '${factory.getDefaultSdkName(project, data, null)}', target type ${factory.targetType.id}, " +
              "mutable ${factory.isMutable(config)}, package management ${factory.packageManagementSupported(config)}, " +
              "panel ${factory.getPanelExtension(project, config)?.javaClass?.simpleName}")
      val interpreter = factory.getPythonTargetInterpreter(sdk, project) ?: continue
      repeat(2) { interpreter.preparePyCharmHelpers(); println("  helpers: ${data.helpersPath}") }
    }
    for (adjusterFactory in RunConfigurationTargetEnvironmentAdjuster.Factory.EP_NAME.getExtensionList().filter { it.isEnabledFor(sdk) }) {
      val request = config.createEnvironmentRequest(project)
      adjusterFactory.createAdjuster(sdk).adjust(request, object : RunConfigurationBase<Any>("run ${sdk.name}") {})
      (request as? SshRemoteEnvironmentRequest)?.let { println("  adjusted request: PTY ${it.isForcedPtyAllocation}, sudo ${it.isRunAsSudoViaRoot}") }
      for (handler in TargetEnvironmentRequestHandler.EP_NAME.getExtensionList()) {
        runBlocking { handler.mapUploadRoots(request, setOf(project.basePath), null) }?.let { println("  upload roots mapped by ${handler.javaClass.simpleName}: ${it.request.javaClass.simpleName}") }
      }
    }
  }
  for (provider in RemoteSdkUsagesProvider.EP_NAME.getExtensionList()) {
    println("remote SDK usages (${provider.getLanguage()}): " + provider.getRemoteSdkTypes(null).joinToString { it.simpleName } +
            "; with a project: " + provider.getRemoteSdkTypes(project).size)
  }
  for (converter in ConnectionCredentialsToTargetConfigurationConverter.EP_NAME.getExtensionList()) {
    for (server in WebServers.getInstance(project).servers) {
      val converted = converter.tryConvert(RemoteConnectionCredentialsWrapper(WebDeploymentCredentialsHolder(server.id)))
      println("converted web server ${server.id}: ${converted?.typeId} ${converted?.let { RemoteProject.serializer(it.getTargetType(), it).getState()?.toMap() }}")
    }
    println("converted SSH credentials: " + converter.tryConvert(RemoteConnectionCredentialsWrapper(RemoteCredentialsHolder("127.0.0.1", 22, "user", null))))
  }
}

/** Adds a Python SDK on the target [targetName] to the SDK table, tells the table's listeners, then makes it the module's SDK. */
private fun StandInIde.addSdk(name: String, targetName: String) {
  val data = PyTargetAwareAdditionalData(PyFlavorAndData(PyFlavorData.Empty, VirtualEnvSdkFlavor.getInstance()))
  data.targetEnvironmentConfiguration = RemoteProject.target(targetName)
  // The interpreter path is fixed whatever the target holds, whereas in the IDE the user picks or
  // detects the interpreter when adding it.
  data.interpreterPath = "/usr/bin/python3"
  val sdk = Sdk(data.interpreterPath!!, name, data)
  ProjectJdkTable.getInstance().allJdks.add(sdk)
  listeners(ProjectJdkTable.Listener::class.java).forEach { it.jdkAdded(sdk) }
  useSdk(name)
}

/** Makes [name] the SDK of the project's module and tells the module-roots listeners. */
private fun StandInIde.useSdk(name: String) {
  ProjectJdkTable.getInstance().findJdk(name) ?: error("no SDK $name")
  synchronized(ModuleSdks.byProject) { ModuleSdks.byProject[project] = name }
  RemoteProject.changed = true
  // Only the listeners plugin.xml declares are told, each built anew by listeners(), whereas the
  // IDE delivers the event on the project's message bus to every subscriber.
  listeners(ModuleRootListener::class.java).forEach { it.rootsChanged(ModuleRootEvent(project)) }
  println("project SDK: $name, default deployment: ${WebServers.getInstance(project).defaultServerId}")
}
