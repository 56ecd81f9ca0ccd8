/*
 * Builds the auto file synchronization section of an SSH interpreter setup dialog and writes its
 * values into the target configuration. Two properties in one PropertyGraph hold the remote root
 * and the excluded globs, starting from the companion defaults. The companion's Panel extensions
 * bind rows to these properties, and the checkbox they return enables or disables the path and
 * glob fields. A browse button opens an SFTP remote browser off the UI thread and writes the
 * chosen path back into the root property.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.DataSpellRemoteInterpreterBundle.message
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.connectionBuilder
import com.intellij.ssh.ui.sftpBrowser.RemoteBrowserDialog
import com.intellij.ssh.ui.sftpBrowser.SftpRemoteBrowserProvider
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.selected
import com.intellij.util.text.nullize
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import com.jetbrains.python.target.ui.TargetPanelExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

internal class PySshNewProjectSyncPanelExtension(private val targetEnvironmentConfiguration: SshNewTargetEnvironmentConfiguration)
  : TargetPanelExtension {

  companion object {
    /**
     * Returns the checkbox so callers can make later rows depend on it. The default root is
     * non-empty, so the box starts checked.
     */
    fun Panel.autoFileSynchronizationCheckboxAndRemoteRootRow(remoteRoot: ObservableMutableProperty<String>,
                                                              remoteCredentials: RemoteCredentials): Cell<JBCheckBox> {
      // Lateinit because the checkbox is assigned inside the first row's lambda and read by the
      // second row, so the rows must be built in this order.
      lateinit var checkbox: Cell<JBCheckBox>
      row("") {
        // Synchronization is on whenever a remote root is set; turning it off clears the root
        checkbox = checkBox(message("checkbox.automatically.upload.files.to.remote.host"))
          .bindSelected(
            getter = { remoteRoot.get().length > 0 },
            setter = { select -> if (!select) remoteRoot.set("") },
          )
      }
      row(message("root.directory")) {
        val textCell = cell(TextFieldWithBrowseButton())
          .applyToComponent {
            // Captured while the component is built, so the browser dialog later runs on the EDT
            // under the same modality as the open settings dialog.
            val modalityState = ModalityState.current()
            addActionListener(BrowseRemotePath(remoteCredentials, remoteRoot, modalityState))
          }
          .align(AlignX.FILL)
          .bindText(remoteRoot)
        // With applyIfEnabled, a disabled field does not write its text back into remoteRoot.
        textCell.enabledIf(checkbox.selected).applyIfEnabled()
      }
      return checkbox
    }

    fun Panel.excludedGlobsRow(excludedFilesGlob: ObservableMutableProperty<String>,
                               checkbox: Cell<out JBCheckBox>) {
      row(message("project.sync.settings.excluded.paths")) {
        textField()
          .comment(message("text.use.glob.patterns.separated.by.semicolons"))
          .align(AlignX.FILL)
          .bindText(excludedFilesGlob)
          .enabledIf(checkbox.selected)
          .applyIfEnabled()
      }
    }

    private class BrowseRemotePath(val remoteCredentials: RemoteCredentials, val remoteRoot: ObservableMutableProperty<String>, private val modalityState: ModalityState)
      : ActionListener {
      override fun actionPerformed(e: ActionEvent) {
        // The SFTP connection is opened on the IO dispatcher because connecting blocks, and the
        // app-level scope keeps the work alive independently of this panel.
        DsRemoteInterpreterDisposable.forApp().launch {
          val sftpChannel = withContext(Dispatchers.IO) {
            remoteCredentials.connectionBuilder().openFailSafeSftpChannel()
          }

          // The finally block closes the channel even if the dialog throws or the coroutine is
          // cancelled.
          try {
            withContext(Dispatchers.EDT + modalityState.asContextElement()) {
              val dialog = RemoteBrowserDialog(
                provider = SftpRemoteBrowserProvider(sftpChannel),
                project = null,
                showFiles = true,
                remotePath = remoteRoot.get().nullize(),
                allowFastFileTransfers = true,
              )
              // The root changes only when the user confirms; cancelling keeps the previous value.
              if (dialog.showAndGet()) {
                remoteRoot.set(dialog.result)
              }
            }
          }
          finally {
            withContext(Dispatchers.IO) {
              sftpChannel.close()
            }
          }
        }
      }
    }

    val defaultRemoteRoot: String
      get() {
        // Computed on each access. For example, a product name "Ab Cd" gives "/tmp/ab
        // cd_projects".
        val productName = ApplicationNamesInfo.getInstance().productName.lowercase()
        return "/tmp/${productName}_projects"
      }

    @Suppress("SpellCheckingInspection")
    const val defaultExcludedFilesGlob = ".svn;.cvs;.idea;.DS_Store;.git;.hg;*.hprof;*.pyc"
  }

  private val graph: PropertyGraph = PropertyGraph()
  private var remoteRoot: GraphProperty<String> = graph.property(PySshNewProjectSyncPanelExtension.defaultRemoteRoot)
  private var excludedFilesGlob: GraphProperty<String> = graph.property(PySshNewProjectSyncPanelExtension.defaultExcludedFilesGlob)

  init {
    // Checked at construction time, before any panel can be built.
    ensurePySshNewAvailable()
  }

  override fun extendDialogPanelWithOptionalFields(panel: Panel) {
    // Throws if sshUiData is null. The credentials are copied once, when the panel is built, so
    // browsing uses the values from that moment.
    val remoteCredentials = targetEnvironmentConfiguration.sshUiData!!.copyToCredentials()
    panel.group(message("project.sync.settings.title.auto.file.synchronization")) {
      val checkbox = autoFileSynchronizationCheckboxAndRemoteRootRow(remoteRoot, remoteCredentials)
      excludedGlobsRow(excludedFilesGlob, checkbox)
    }
  }

  /**
   * Does nothing here; both values go to the target configuration instead.
   */
  override fun applyToAdditionalData(pyTargetAwareAdditionalData: PyTargetAwareAdditionalData) {}

  override fun applyToTargetConfiguration() {
    // Stores an empty root when synchronization was turned off.
    targetEnvironmentConfiguration.projectRootOnTarget = remoteRoot.get()
    targetEnvironmentConfiguration.excludedFilesGlob = excludedFilesGlob.get()
  }
}
