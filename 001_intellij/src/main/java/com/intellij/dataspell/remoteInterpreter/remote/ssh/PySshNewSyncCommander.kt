/*
 * Keeps the project copies on remote SSH interpreters in step with local files. VFS events and
 * module changes become upload, copy, rename and delete tasks, handed to PySshNewSyncExecutor for
 * the SSH config of each target that covers the path. A shared cache maps each local content root
 * of modules with an SSH-target Python SDK to those modules. targetConfigurations fills that cache
 * lazily, and the workspace listener resets it to null on model, module and project changes. A
 * periodic background job rebuilds the map and uploads every root that newly appeared, with server
 * paths derived by localPathToRemote against the target's project root.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.notebooks.core.ResettingPeriodicalRunner
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.ModuleListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.modules
import com.intellij.openapi.project.rootManager
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.SmartList
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.containers.SmartHashSet
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmStatic

/** A copy on the local side is a copy on the server. */
private fun createCopyTask(oldRemotePath: String, newRemotePath: String): PySshNewSyncExecutor.Task =
  PySshNewSyncExecutor.Task.CopyOnServer(oldRemotePath, newRemotePath)

/** A move on the local side is an SFTP rename, which moves across folders too. */
private fun createMoveTask(oldRemotePath: String, newRemotePath: String): PySshNewSyncExecutor.Task =
  PySshNewSyncExecutor.Task.RenameOnServer(oldRemotePath, newRemotePath)

/**
 * Renames reuse the same server-side rename task as moves; only the triggering event differs.
 */
private fun createRenameTask(oldRemotePath: String, newRemotePath: String): PySshNewSyncExecutor.Task =
  PySshNewSyncExecutor.Task.RenameOnServer(oldRemotePath, newRemotePath)

/**
 * Application-level service with a private constructor, so instance() through service() is how the
 * companion reaches its cache and scope.
 */
@Service
internal class PySshNewSyncCommander private constructor() : Disposable {
  companion object {
    private val LOG = Logger.getInstance(PySshNewSyncCommander::class.java)

    /**
     * Returns only configurations that cover every given path, by intersecting the per-path sets;
     * reduce needs at least one path. Example: a move from a root synced to targets X and Y into a
     * root synced only to Y yields {Y}.
     */
    private fun getTargetConfigurations(vararg path: Path): Set<SshNewTargetEnvironmentConfiguration> =
      path.asSequence().map { targetConfigurations(it) }.reduce { a, b -> a.intersect(b) }

    @JvmStatic
    private fun instance(): PySshNewSyncCommander = service()

    /**
     * Builds the root-to-modules map under a read action. It keeps only local content roots that
     * have an NIO path and whose module's Python SDK has an SSH target configuration. Modules go
     * into weak sets, so the map does not hold them alive, and a root shared by two modules maps
     * to both.
     */
    private fun calculateSynchronizedLocalPaths(): Map<Path, Collection<Module>> {
      val projectManager = ProjectManager.getInstance()
      return runReadAction {
        projectManager
          .openProjects
          .asSequence()
          .flatMap { project ->
            project.modules
              .asSequence()
              .filter { it.pythonSdk?.getTargetEnvironmentConfiguration() != null }
              .flatMap { module ->
                module.rootManager.contentRoots
                  .asSequence()
                  .filter(VirtualFile::isInLocalFileSystem)
                  .mapNotNull { vFile -> vFile.fileSystem.getNioPath(vFile) }
                  .map { path -> path to module }
              }
          }
          .fold(mutableMapOf<Path, MutableCollection<Module>>()) { result, (path, module) ->
            result.getOrPut(path) { ContainerUtil.createWeakSet() }.add(module)
            result
          }
      }
    }

    /**
     * Rebuilds the cache with updateAndGet when it is null, then gathers the SSH configurations of
     * all modules whose root is a prefix of localPath. Path.startsWith compares whole name
     * elements, so /p/proj covers /p/proj/src/a.py but not /p/proj2/a.py. The set drops duplicates
     * when nested roots or several modules share a target. updateAndGet may run its function more
     * than once under contention, which only repeats the computation.
     */
    internal fun targetConfigurations(localPath: Path): Set<SshNewTargetEnvironmentConfiguration> =
      instance().synchronizedLocalPaths.updateAndGet { it ?: calculateSynchronizedLocalPaths() }!!
        .entries
        .fold(SmartHashSet<SshNewTargetEnvironmentConfiguration>()) { result, (rootPath, modules) ->
          result += if (localPath.startsWith(rootPath)) {
            modules.mapNotNullTo(SmartList()) { it.pythonSdk?.getTargetEnvironmentConfiguration() }
          }
          else {
            emptyList()
          }
          result
        }

    /**
     * Null when the SDK's additional data is not target-aware or its target is not an SSH
     * configuration.
     */
    private fun Sdk.getTargetEnvironmentConfiguration(): SshNewTargetEnvironmentConfiguration? =
      (sdkAdditionalData as? PyTargetAwareAdditionalData)
        ?.targetEnvironmentConfiguration
        as? SshNewTargetEnvironmentConfiguration

    /**
     * Tries the lookup without a project first, then each open project in order, returning the
     * first match or null.
     */
    private fun SshNewTargetEnvironmentConfiguration.findSshConfig(): SshConfig? {
      this.findSshConfig(null)?.let { return it }

      return ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { project -> this.findSshConfig(project) }
    }
  }

  // Cache of synced roots; null marks it stale, so the next reader or the background job rebuilds
  // it.
  private val synchronizedLocalPaths = AtomicReference<Map<Path, Collection<Module>>?>(null)

  // SupervisorJob keeps one failing coroutine from cancelling the others; dispose cancels the
  // whole scope.
  private val scope = CoroutineScope(SupervisorJob())

  // Created with a 3000 ms period; each run rebuilds the map and uploads only roots that were
  // absent from the previous one.
  internal val massiveUploadBackgroundJob = ResettingPeriodicalRunner.create(scope, 3000 /* 3s */) {
    val newSynchronizedLocalPaths = try {
      calculateSynchronizedLocalPaths()
    }
    catch (ignored: ProcessCanceledException) {
      // A cancelled read action skips this run and leaves the cache as it was.
      return@create
    }

    // Swapping in the new map before the lookups below means getTargetConfigurations reads this
    // fresh map instead of rebuilding it.
    val oldSynchronizedLocalPaths = synchronizedLocalPaths.getAndSet(newSynchronizedLocalPaths)

    val executor = PySshNewSyncExecutor.instance()

    // When the previous map was null, as after a cache reset, every current root counts as added
    // and is uploaded in full.
    val added = newSynchronizedLocalPaths.keys - (oldSynchronizedLocalPaths?.keys ?: emptySet())

    for (path in added) {
      getTargetConfigurations(path).forEach { targetConfig ->
        LOG.debug { "findSshConfig(targetConfiguration) == ${targetConfig.findSshConfig()}" }
        // Targets whose SSH config can't be found are skipped, and the other targets still get
        // their uploads.
        val sshConfig = targetConfig.findSshConfig() ?: return@forEach

        LOG.debug { "Starting uploading all content roots to $targetConfig" }

        // The whole root goes up in one task, together with the target's inclusion check.
        val task = PySshNewSyncExecutor.Task.ClientToServer(
          localPath = path,
          remotePath = path.toString().localPathToRemote(targetConfig.projectRootOnTarget),
          targetConfig::isPathIncluded,
        )

        executor.scheduleExecution(sshConfig, task)
      }
    }
  }

  // One class serves as workspace, module, project-close and startup hook, and every callback
  // resets the cache.
  class WorkspaceListener : WorkspaceModelChangeListener, ModuleListener, ProjectCloseListener, ProjectActivity {
    init {
      ensurePySshNewAvailable()
    }

    override fun changed(event: VersionedStorageChange) {
      clearCache()
    }

    override fun modulesAdded(project: Project, modules: List<Module>) {
      clearCache()

      // Unlike calculateSynchronizedLocalPaths, these roots are not filtered to the local file
      // system; roots without an NIO path are dropped.
      val directories = modules.flatMap { module ->
        module.rootManager.contentRoots
          .mapNotNull { vFile -> vFile.fileSystem.getNioPath(vFile) }
      }

      val executor = PySshNewSyncExecutor.instance()

      // Each new root is uploaded once for every covering target that has a findable SSH config.
      for (directory in directories) {
        val targetConfigs = getTargetConfigurations(directory)
        for (targetConfig in targetConfigs) {
          val sshConfig = targetConfig.findSshConfig() ?: continue

          val task = PySshNewSyncExecutor.Task.ClientToServer(
            localPath = directory,
            remotePath = directory.toString().localPathToRemote(targetConfig.projectRootOnTarget),
            targetConfig::isPathIncluded,
          )

          executor.scheduleExecution(sshConfig, task)
        }
      }
    }

    override fun moduleRemoved(project: Project, module: Module) {
      clearCache()
    }

    override fun modulesRenamed(project: Project, modules: List<Module>, oldNameProvider: com.intellij.util.Function<in Module, String>) {
      clearCache()
    }

    override fun projectClosed(project: Project) {
      clearCache()
    }

    override suspend fun execute(project: Project) {
      clearCache()
    }

    /**
     * The reset is launched on the service scope, so this call returns without waiting for it.
     */
    private fun clearCache() {
      instance().run {
        scope.launch {
          synchronizedLocalPaths.set(null)
        }
      }
    }
  }

  class VfsListener : BulkFileListener {
    init {
      ensurePySshNewAvailable()
    }

    override fun after(events: List<VFileEvent>) {
      val executor = PySshNewSyncExecutor.instance()

      for (event in events) {
        // Events without a file, or outside the local file system, are skipped; the rest are
        // dispatched by type, and unknown types are logged as errors.
        val file = event.file ?: continue
        if (!file.isInLocalFileSystem) continue

        when (event) {
          is VFileCopyEvent -> handleVFileCopyEvent(event, executor)
          is VFileMoveEvent -> handleVFileMoveEvent(event, executor)
          is VFileDeleteEvent -> handleVFileDeleteEvent(event, executor)
          is VFileContentChangeEvent, is VFileCreateEvent -> handleVFileCreateOrUpdateEvent(Path.of(event.path), executor)
          is VFilePropertyChangeEvent -> handleVFilePropertyChangeEvent(event, executor)
          else -> LOG.error("Got unexpected event $event")
        }
      }
    }

    private fun handleVFileCopyEvent(
      event: VFileCopyEvent,
      executor: PySshNewSyncExecutor,
    ) {
      val localSourcePath = event.file.toNioPath()
      // The target is built from the new parent and child name, while event.file gives the source.
      val localTargetPath = event.newParent.toNioPath().resolve(event.newChildName)
      // CopyOnServer streams a single file, so a copied folder is uploaded from its new place.
      if (event.file.isDirectory) handleVFileCreateOrUpdateEvent(localTargetPath, executor)
      else doCopyOrMove(localSourcePath, localTargetPath, ::createCopyTask, executor)
    }

    private fun handleVFileMoveEvent(
      event: VFileMoveEvent,
      executor: PySshNewSyncExecutor,
    ) {
      val localSourcePath = Path.of(event.oldPath)
      val localTargetPath = Path.of(event.newPath)
      doCopyOrMove(localSourcePath, localTargetPath, ::createMoveTask, executor)
    }

    /**
     * Only targets covering both paths are considered, so a move between roots synced to disjoint
     * targets schedules nothing. For each target, both paths included gives a server-side copy,
     * move or rename. Only the target included uploads it, only the source included deletes it
     * remotely, and neither included is skipped.
     */
    private fun doCopyOrMove(
      localSourcePath: Path,
      localTargetPath: Path,
      copyOrMove: (String, String) -> PySshNewSyncExecutor.Task,
      executor: PySshNewSyncExecutor,
    ) {
      for (config in getTargetConfigurations(localSourcePath, localTargetPath)) {
        val sshConfig = config.findSshConfig() ?: continue

        val isSourceIncluded = config.isPathIncluded(localSourcePath)
        val isTargetIncluded = config.isPathIncluded(localTargetPath)

        val task = when {
          isSourceIncluded && isTargetIncluded -> {
            copyOrMove(
              localSourcePath.toString().localPathToRemote(config.projectRootOnTarget),
              localTargetPath.toString().localPathToRemote(config.projectRootOnTarget),
            )
          }
          isTargetIncluded -> {
            LOG.trace { "Path $localSourcePath is excluded, so copy/move event converted to upload task" }
            PySshNewSyncExecutor.Task.ClientToServer(
              localTargetPath,
              localTargetPath.toString().localPathToRemote(config.projectRootOnTarget),
              config::isPathIncluded,
            )
          }
          isSourceIncluded -> {
            LOG.trace { "Path $localTargetPath is excluded, so copy/move event converted to delete task" }
            PySshNewSyncExecutor.Task.DeleteOnServer(localSourcePath.toString().localPathToRemote(config.projectRootOnTarget))
          }
          else -> continue
        }

        executor.scheduleExecution(sshConfig, task)
      }
    }

    private fun handleVFileDeleteEvent(
      event: VFileDeleteEvent,
      executor: PySshNewSyncExecutor,
    ) {
      val path = Path.of(event.path)
      for (config in getTargetConfigurations(path)) {
        // Deletes are sent only for paths the target includes.
        if (!config.isPathIncluded(path)) continue

        val sshConfig = config.findSshConfig() ?: continue

        executor.scheduleExecution(
          sshConfig,
          PySshNewSyncExecutor.Task.DeleteOnServer(path.toString().localPathToRemote(config.projectRootOnTarget))
        )
      }
    }

    private fun handleVFileCreateOrUpdateEvent(
      path: Path,
      executor: PySshNewSyncExecutor,
    ) {
      // No inclusion check is made here; the target's isPathIncluded travels with the upload task
      // instead.
      for (config in getTargetConfigurations(path)) {
        thisLogger().debug { "findSshConfig(targetConfiguration) == ${config.findSshConfig()}" }
        val sshConfig = config.findSshConfig() ?: continue

        executor.scheduleExecution(
          sshConfig,
          PySshNewSyncExecutor.Task.ClientToServer(
            path,
            path.toString().localPathToRemote(config.projectRootOnTarget),
            config::isPathIncluded,
          ),
        )
      }
    }

    private fun handleVFilePropertyChangeEvent(
      event: VFilePropertyChangeEvent,
      executor: PySshNewSyncExecutor,
    ) {
      // Encoding, writability, symlink target, case sensitivity and hidden flag are ignored. Only
      // a name change is mirrored, through the same copy-or-move logic as moves.
      when (event.propertyName) {
        VirtualFile.PROP_ENCODING,
        VirtualFile.PROP_WRITABLE,
        VirtualFile.PROP_SYMLINK_TARGET,
        VirtualFile.PROP_CHILDREN_CASE_SENSITIVITY,
        VirtualFile.PROP_HIDDEN,
          -> return
        VirtualFile.PROP_NAME -> {
          val oldPath = Path.of(event.oldPath)
          val newPath = Path.of(event.newPath)
          doCopyOrMove(oldPath, newPath, ::createRenameTask, executor)
        }
        else -> LOG.error("Unexpected property changed: $event")
      }
    }
  }

  // Cancelling the scope stops the periodic upload job and any cache resets still pending.
  override fun dispose() {
    scope.cancel("disposed")
  }
}
