/*
 * Builds the settings page for one language's Jupyter language server: a disabled/enabled radio
 * group, a server combo box, a repository comment, a status row and one settings group per server.
 * createContent must run before serverChanged, because it fills the lateinit cells that
 * serverChanged writes to. Picking a server in the combo box stores it in the language settings
 * and calls serverChanged. serverChanged updates the repository comment, fetches the server status
 * on a pooled thread and shows only that server's settings group. Subclasses supply the language
 * name, the settings lookup and the server list.
 */
package com.intellij.dataspell.jupyter.lsp.settings

import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.UiDslUnnamedConfigurable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.text
import javax.swing.DefaultComboBoxModel
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.SwingUtilities

abstract class JupyterLspLanguageConfigurable<S : JupyterLspLanguageState>(
    open val project: Project,
    val languageName: String,
    val getSettings: (Project) -> JupyterLspLanguageSettings<S>,
    val allServers: List<JupyterLsp>
) : UiDslUnnamedConfigurable.Simple(), Configurable {
    /**
     * Combo model listing allServers in list order; serverSettings uses the same order.
     */
    private val serversModel = DefaultComboBoxModel(allServers.toTypedArray())

    private lateinit var repositoryComment: Cell<JEditorPane>
    private lateinit var statusIcon: Cell<JLabel>
    private lateinit var statusText: Cell<JEditorPane>

    /**
     * One group row per entry of allServers, in the same order, so the row at index i belongs to
     * allServers[i].
     */
    private lateinit var serverSettings: List<Row>

    fun serverChanged(server: JupyterLsp) {
        repositoryComment.text(
            JupyterLspBundle.message(
                "jupyter-lsp.configurable.language.repository",
                "'${server.repository}'",
                server.repository
            )
        )

        // Shows a passive icon and loading text until the background status check finishes.
        statusIcon.component.icon = AllIcons.Process.Step_passive
        statusText.text(JupyterLspBundle.message("jupyter-lsp.configurable.language.loading"))
        // The status check may be slow, so it runs off the UI thread, and its result is posted
        // back to the Swing event thread before any component changes.
        ApplicationManager.getApplication().executeOnPooledThread {
            val status = server.status(project)
            SwingUtilities.invokeLater {
                statusIcon.component.icon = status.icon
                statusText.text(status.text)
            }
        }

        // Only the settings group of the selected server is shown
        serverSettings
            .forEachIndexed { index, row ->
                val groupServer = allServers[index]
                row.visible(groupServer == server)
            }
    }

    final override fun Panel.createContent() {
        val settings = getSettings(project)

        buttonsGroup {
            row(JupyterLspBundle.message("jupyter-lsp.configurable.language.title", languageName)) {
                radioButton(
                    JupyterLspBundle.message("jupyter-lsp.configurable.service.disabled"),
                    JupyterLspMode.DISABLED
                )
                radioButton(
                    JupyterLspBundle.message("jupyter-lsp.configurable.service.lsp"),
                    JupyterLspMode.ENABLED
                )
            }
            row {
                comment(JupyterLspBundle.message("jupyter-lsp.configurable.language.enabled.help"))
            }
        }.apply {
            // The radio selection is read from and written to settings.serviceMode through this
            // property.
            bind(object : MutableProperty<JupyterLspMode> {
                override fun get(): JupyterLspMode = settings.serviceMode

                override fun set(value: JupyterLspMode) {
                    settings.serviceMode = value
                }
            })
        }

        // Selects the stored server before the listener below is attached, so this write does not
        // go back to settings or call serverChanged.
        serversModel.selectedItem = settings.languageServer

        row(JupyterLspBundle.message("jupyter-lsp.configurable.language.server")) {
            comboBox(serversModel).apply {
                component.addActionListener {
                    val server = serversModel.selectedItem as JupyterLsp
                    settings.languageServer = server

                    serverChanged(server)
                }
            }
        }.apply {
            rowComment(JupyterLspBundle.message("jupyter-lsp.configurable.language.server.help", languageName))
        }

        row {
            repositoryComment = comment("")
        }

        row(JupyterLspBundle.message("jupyter-lsp.configurable.language.status")) {
            statusIcon = icon(AllIcons.General.Error)
            statusText = text(JupyterLspBundle.message("jupyter-lsp.configurable.language.status.not-installed"))
        }

        serverSettings = allServers.map { server ->
            group(JupyterLspBundle.message("jupyter-lsp.configurable.language.server-settings", server.presentableName)) {
                with(server) { serverSettings(project) }
            }
        }

        // Throws if no server id is stored or the id matches no server; otherwise sets up the
        // dependent rows for the stored server.
        val languageServer = settings.languageServer!!
        serverChanged(languageServer)
    }
}
