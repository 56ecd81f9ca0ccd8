// Stand-in IDE: the launcher's commands for SSH targets, project sync and the Python interpreter factories:
// target new (with the interpreter step's panel)|duplicate|run, sync, sdk.
package com.intellij.standin

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.channels.isDir
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ssh.connectionBuilder
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfigurationBase
import com.jetbrains.python.remote.PyRemotePathMapper
import com.jetbrains.python.run.PyCustomProcessHandlerProvider
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import java.nio.file.Files
import kotlin.io.path.isRegularFile

private val indicator = object : TargetProgressIndicator {
  override fun addSystemLine(message: String) = println(message)
}

fun StandInIde.targetCommand(words: List<String>) {
  when (words.getOrNull(0)) {
    "new" -> {
      val type = com.intellij.execution.target.TargetEnvironmentType.EXTENSION_NAME.getExtensionList().firstOrNull { it.id == (words.getOrNull(2) ?: "ssh-new") }
                 ?: error("no target type ${words.getOrNull(2) ?: "ssh-new"}")
      val config = type.createDefaultConfig()
      @Suppress("UNCHECKED_CAST")
      (type as com.intellij.execution.target.TargetEnvironmentType<TargetEnvironmentConfiguration>).initializeNewlyCreated(config)
      config.displayName = words[1]
      val ssh = options.sets["SSH configuration"]?.let { SshConfigManager.getInstance(project).findConfigById(it) ?: error("no SSH configuration $it") }
      (config as? SshTargetEnvironmentConfigurationBase)?.let { it.setSshConfig(ssh); it.sshUiData = ssh }
      // The wizard steps are only listed by title and never shown, whereas the IDE's new-target
      // wizard takes the user through each step.
      if (type.providesNewWizard(project, com.intellij.execution.target.CustomToolLanguageRuntimeType())) {
        type.createStepsForNewWizard(project, config, com.intellij.execution.target.CustomToolLanguageRuntimeType())?.let { steps -> println("wizard: " + steps.joinToString(", ") { it.title }) }
      }
      if (ssh != null) interpreterPage(config)
      addTarget(words[1], config)
    }
    "duplicate" -> {
      val original = RemoteProject.target(words[1])
      @Suppress("UNCHECKED_CAST")
      val copy = (original.getTargetType() as com.intellij.execution.target.TargetEnvironmentType<TargetEnvironmentConfiguration>).duplicateConfig(original)
      copy.displayName = words[2]
      (copy as? SshTargetEnvironmentConfigurationBase)?.let { it.sshUiData = it.findSshConfig(project) }
      addTarget(words[2], copy)
    }
    "run" -> targetRun(words[1], words.drop(2))
    else -> error("usage: target new <name> [type] | duplicate <name> <new name> | run <name> <command...> [--upload DIR] [--download DIR]")
  }
}

private fun StandInIde.addTarget(name: String, config: TargetEnvironmentConfiguration) {
  RemoteProject.targets[name] = config
  RemoteProject.changed = true
  val state = RemoteProject.serializer(config.getTargetType(), config).getState()!!.toMap()
  println("target $name (${config.typeId}, ${config.getTargetType().displayName}): $state")
}

/** Prepares the target's environment, uploads, runs the command through the process handler our providers give, downloads, shuts down. */
fun StandInIde.targetRun(name: String, args: List<String>) {
  val uploads = args.windowed(2).filter { it[0] == "--upload" }.map { it[1] }
  val downloads = args.windowed(2).filter { it[0] == "--download" }.map { it[1] }
  val command = args.filterIndexed { i, a -> a !in setOf("--upload", "--download") && args.getOrNull(i - 1) !in setOf("--upload", "--download") }
  val request = RemoteProject.target(name).createEnvironmentRequest(project)
  uploads.forEach { request.uploadVolumes.add(TargetEnvironment.UploadRoot(project.basePath.resolve(it), TargetEnvironment.TargetPath.Temporary())) }
  downloads.forEach { request.downloadVolumes.add(TargetEnvironment.DownloadRoot(project.basePath.resolve(it), TargetEnvironment.TargetPath.Temporary())) }
  val environment = request.prepareEnvironment(indicator)
  for ((root, volume) in environment.uploadVolumes) {
    println("upload volume: ${root.localRootPath} -> ${volume.targetRoot}")
    volume.upload(".", indicator)
  }
  val variables = linkedMapOf<String, String>()
  environment.uploadVolumes.entries.firstOrNull { it.key.targetRootPath is TargetEnvironment.TargetPath.Temporary }?.let { variables["UPLOAD_ROOT"] = it.value.targetRoot }
  environment.downloadVolumes.values.firstOrNull()?.let { variables["DOWNLOAD_ROOT"] = it.targetRoot }
  val process = environment.createProcess(TargetedCommandLine(command, environmentVariables = variables), EmptyProgressIndicator())
  val handler = PyCustomProcessHandlerProvider.EP_NAME.getExtensionList()
                  .firstNotNullOfOrNull { it.tryCreateProcessHandler(process, command.joinToString(" "), Charsets.UTF_8, PyRemotePathMapper(), false) }
                ?: ProcessHandler(process)
  println("process handler: ${handler.javaClass.simpleName}")
  handler.listeners.add { kind, line -> println("$kind: $line") }
  handler.startNotify()
  println("exit code: ${handler.waitFor()}")
  for ((root, volume) in environment.downloadVolumes) {
    Files.createDirectories(volume.localRoot)
    volume.download(".", EmptyProgressIndicator())
    println("download volume: ${volume.targetRoot} -> ${root.localRootPath}")
    Files.walk(volume.localRoot).use { s -> s.filter { it.isRegularFile() }.sorted().forEach { println("  downloaded: ${volume.localRoot.relativize(it)}") } }
  }
  environment.shutdown()
  process.destroy()
  ApplicationManager.getApplication().waitForBackgroundWork()
  val temporary = environment.uploadVolumes.filterKeys { it.targetRootPath is TargetEnvironment.TargetPath.Temporary }.values.map { it.targetRoot } +
                  environment.downloadVolumes.values.map { it.targetRoot }
  withProjectSftp { channel ->
    for (path in temporary) println("temporary root $path: " + if (runCatching { channel.ls(path) }.isSuccess) "still there" else "removed")
  }
}

/** Runs [block] with an SFTP channel to the SSH host of the project SDK's target. */
fun StandInIde.withProjectSftp(block: (SftpChannel) -> Unit) {
  val config = (RemoteProject.projectSdk(project)?.sdkAdditionalData as? PyTargetAwareAdditionalData)?.targetEnvironmentConfiguration as? SshTargetEnvironmentConfigurationBase
               ?: return println("the project has no SDK on an SSH target")
  val ssh = config.findSshConfig(project) ?: return println("no SSH configuration for target ${config.displayName}")
  ssh.copyToCredentials().connectionBuilder(project).openFailSafeSftpChannel().use(block)
}

/** Prints the files under the remote root of the project SDK's target, paths relative to the root. */
fun StandInIde.printRemoteTree() {
  val root = ((RemoteProject.projectSdk(project)?.sdkAdditionalData as? PyTargetAwareAdditionalData)?.targetEnvironmentConfiguration as? SshTargetEnvironmentConfigurationBase)
    ?.projectRootOnTarget ?: return
  withProjectSftp { channel ->
    fun walk(path: String, relative: String) {
      for (info in channel.ls(path).sortedBy { it.name }) {
        if (info.attrs.isDir) walk("$path/${info.name}", "$relative${info.name}/")
        else println("remote: $relative${info.name} (${info.attrs.size} bytes)")
      }
    }
    println("remote tree $root:")
    if (runCatching { channel.ls(root) }.isFailure) println("remote: no such directory") else walk(root.trimEnd('/'), "")
  }
}

/** The interpreter step of creating a target: the panel extension of the factory that is for it, `--set` applied to the new target. */
private fun StandInIde.interpreterPage(config: TargetEnvironmentConfiguration) {
  val factory = PythonInterpreterTargetEnvironmentFactory.available().firstOrNull { it.isFor(config) } ?: return
  val extension = factory.getPanelExtension(project, config) ?: return
  val page = panel { extension.extendDialogPanelWithOptionalFields(this) }
  println("page: Python interpreter on ${config.displayName} (${extension.javaClass.simpleName})")
  // The page's controls get the `--set` values on the Swing thread, where in the IDE the user
  // types them into the page.
  for ((label, value) in options.sets - "SSH configuration") javax.swing.SwingUtilities.invokeAndWait { setControl(page, label, value) }
  page.apply()
  extension.applyToTargetConfiguration()
  printTree(page, "")
  options.png?.let { paint(page, it) }
}
