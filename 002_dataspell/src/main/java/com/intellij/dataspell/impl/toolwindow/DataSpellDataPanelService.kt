/*
 * Builds the content of a data tool window: a main area that switches between an empty-state panel
 * of add-data buttons and a tree, plus a footer that offers suggested files. Two coroutines on the
 * project's coroutine scope collect flows and rebuild Swing components on the EDT, and each
 * rebuild of the main area replaces its drag-and-drop registration with one tied to a fresh child
 * disposable. Dropped tables or files, the suggested-file popup and the attach button all feed the
 * workspace context service, whose stateChanged flow the main area observes. Driver ids picked
 * from the empty-state buttons are recorded in a per-project recently-used list under LRU_KEY.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.database.Dbms
import com.intellij.database.actions.DatabaseViewActions
import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.database.dataSource.DatabaseDriverManager
import com.intellij.database.model.DasTable
import com.intellij.database.model.getBasicElement
import com.intellij.database.model.objectPath
import com.intellij.database.psi.DbElement
import com.intellij.database.util.DbImplUtilCore
import com.intellij.dataspell.impl.DSCoroutineService
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.dataspell.impl.toolwindow.actions.DataSpellAttachFileAction
import com.intellij.dataspell.impl.toolwindow.manageTablesDialog.DataSpellDataToolWindowUtils
import com.intellij.dataspell.impl.toolwindow.suggestion.FilesSuggesterService
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDEventImpl
import com.intellij.ide.dnd.DnDSupport
import com.intellij.ide.dnd.FileCopyPasteUtil
import com.intellij.jupyter.core.jupyter.helper.baseDir
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isFile
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.ui.components.DisclosureButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.containers.JBIterable
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Point
import java.awt.event.ActionEvent
import java.io.IOException
import java.nio.file.Paths
import java.awt.datatransfer.UnsupportedFlavorException

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

internal object DataSpellDataPanelService {

    /**
     * Horizontal padding shared by the content panel and the suggester footer, so both line up.
     */
    private const val PANEL_LEFT_RIGHT_GAP = 12

    /**
     * Built on first access and then shared by every empty-state panel; building it throws if any
     * popular database has no registered driver (see createDataSourceAction).
     */
    private val emptyPanelActionsInfo: List<DataWindowEmptyStateAction> by lazy { collectEmptyPanelActionsInfo() }

    const val LRU_KEY = "DataSpellDriversLRU"

    /**
     * Pushes the driver id onto the project's recently-used list stored under LRU_KEY; the
     * empty-state buttons call this just before opening the add-data-source dialog.
     */
    fun addToLruCache(project: Project, driver: DatabaseDriver) {
        DatabaseViewActions.addToLRUNames(project, 5, LRU_KEY, driver.id)
    }

    /**
     * A null project has no stored list, so callers get an empty list instead of a failure.
     */
    fun getLruIds(project: Project?): List<String> {
        if (project == null) return emptyList()
        return DatabaseViewActions.getLRUNames(project, LRU_KEY)
    }

    /**
     * Returns the main panel at once; its center content is filled in later by the collector
     * below, and the footer by createSuggesterPanel, both running until parentDisposable is
     * disposed.
     */
    fun createPanelComponent(project: Project, parentDisposable: Disposable): JComponent {
        val mainPanel = JPanel(BorderLayout())
        val contentPanel = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(0, PANEL_LEFT_RIGHT_GAP)
        }

        val dsCoroutineScope = project.service<DSCoroutineService>().coroutineScope
        dsCoroutineScope.runInCoroutine(parentDisposable) {
            val service = project.service<DataSpellWorkspaceContextService>()

            var dndDisposable: Disposable? = null

            // Mapping to isEmpty and dropping repeats means the center is rebuilt only when
            // emptiness flips: emissions false, false, true rebuild twice, and adding more data to
            // a non-empty workspace rebuilds nothing.
            service
                .stateChanged
                .map { service.isEmpty() }
                .distinctUntilChanged()
                .collect { isEmpty ->
                    withContext(Dispatchers.EDT) {
                        // The previous drop handlers are disposed before a new disposable is made,
                        // so the component that was just removed stops accepting drops; parenting
                        // the new one to parentDisposable cleans it up when the window goes away.
                        dndDisposable?.let { Disposer.dispose(it) }
                        dndDisposable = Disposer.newDisposable(parentDisposable)

                        contentPanel.removeAll()

                        if (isEmpty) {
                            contentPanel.add(createEmptyStatePanel(project))
                            // In the empty state the whole content panel is the drop target; in
                            // the tree state the tree is, but highlighting still covers
                            // contentPanel in both cases.
                            enableDnD(contentPanel, dndDisposable!!, contentPanel, project)
                        } else {
                            val tree = DataSpellDataTree.create(project, parentDisposable).apply {
                                border = JBUI.Borders.empty()
                                PopupHandler.installPopupMenu(this, "DataSpellDataTreePopupGroup", "DataSpellDataTreePopup")
                            }
                            contentPanel.add(ScrollPaneFactory.createScrollPane(tree, 0))
                            enableDnD(tree, dndDisposable!!, contentPanel, project)
                        }

                        // The parent is revalidated so the layout picks up the swapped child.
                        contentPanel.parent.revalidate()
                    }
                }
        }

        mainPanel.add(contentPanel, BorderLayout.CENTER)
        mainPanel.add(createSuggesterPanel(project, parentDisposable), BorderLayout.SOUTH)

        return mainPanel
    }

    /**
     * Builds the footer, which stays empty until the suggester reports a count and is rebuilt on
     * every count change.
     */
    private fun createSuggesterPanel(project: Project, parentDisposable: Disposable): JComponent {
        val suggesterService = project.service<FilesSuggesterService>()
        val suggesterPanel = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(4, PANEL_LEFT_RIGHT_GAP)
        }

        project.service<DSCoroutineService>().coroutineScope.runInCoroutine(parentDisposable) {
            suggesterService.countChanged.collect { count ->
                withContext(Dispatchers.EDT) {
                    suggesterPanel.removeAll()
                    // A count of zero leaves the footer empty; any positive count shows it in the
                    // message next to a link that opens the file popup.
                    if (count > 0) {
                        val dialogPanel = panel {
                            row {
                                comment(DataSpellImplBundle.message("data.toolwindow.detected.files", count))
                                link(DataSpellImplBundle.message("data.toolwindow.add.files.link")) { event ->
                                    showAddFilesPopup(project, suggesterService, event.source as? JComponent)
                                }
                                    .align(AlignX.RIGHT)
                            }
                        }
                        suggesterPanel.add(dialogPanel, BorderLayout.CENTER)
                    }
                    // Children were removed, so both layout and painting must be refreshed or the
                    // old row stays visible.
                    suggesterPanel.revalidate()
                    suggesterPanel.repaint()
                }
            }
        }

        return suggesterPanel
    }

    /**
     * One popup entry per suggested file, labelled with the file name.
     */
    private class FileAction(
        private val file: VirtualFile,
        private val project: Project,
        private val suggesterService: FilesSuggesterService
    ) : DumbAwareAction(file.name, null, null) {

        override fun actionPerformed(e: AnActionEvent) {
            // The file is added to the workspace first and only then dropped from the suggestions.
            DataSpellWorkspaceContextService.getInstance(project).addFiles(listOf(file))
            suggesterService.removeFile(file)
        }

        /**
         * Runs on a background thread; shows the parent path as secondary text and leaves the
         * entry plain when the file is not in a module.
         */
        override fun update(e: AnActionEvent) {
            calculateParentPath(file, project)
                .takeIf { it.isNotEmpty() }
                ?.let { e.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, it) }
        }

        override fun getActionUpdateThread() = ActionUpdateThread.BGT

        /**
         * Example: module base dir /work/proj and file /work/proj/data/a.csv give rootDir parent
         * /work and fileDir /work/proj/data, so the result is proj/data, which starts with the
         * module folder name; files outside any module give an empty string.
         */
        private fun calculateParentPath(file: VirtualFile, project: Project): String {
            val projectPath = ProjectFileIndex.getInstance(project)
                .getModuleForFile(file)
                ?.baseDir?.path?.trimEnd('/')

            if (projectPath != null) {
                val rootDir = Paths.get(projectPath)
                val fileDir = file.toNioPath().parent
                return rootDir.parent.relativize(fileDir).toString()
            }
            return ""
        }
    }

    /**
     * Lists the valid suggested files, sorted by name, in a speed-search popup.
     */
    private fun showAddFilesPopup(
        project: Project,
        suggesterService: FilesSuggesterService,
        component: JComponent?
    ) {
        val files = suggesterService.getValidFilesSortedByName()
        // Nothing valid to offer means no popup is shown.
        if (files.isEmpty()) return

        val actions = files.map { FileAction(it, project, suggesterService) }

        val actionGroup = DefaultActionGroup(actions)

        // Without a source component an empty data context is used and the popup is centered on
        // focus instead.
        val dataContext = component?.let { DataManager.getInstance().getDataContext(it) }
            ?: DataContext.EMPTY_CONTEXT

        val popup = JBPopupFactory.getInstance()
            .createActionGroupPopup(
                DataSpellImplBundle.message("data.toolwindow.add.files.popup.title"),
                actionGroup,
                dataContext,
                JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                true
            )

        popup.setAdText(DataSpellImplBundle.message("data.toolwindow.add.files.popup.hint"), SwingConstants.LEFT)
        // The width is fixed at 280 scaled pixels while the computed height is kept.
        popup.content.preferredSize = Dimension(JBUI.scale(280), popup.content.preferredSize.height)

        if (component != null) {
            val popupSize = popup.content.preferredSize
            // Offsetting by minus the popup height puts the popup's bottom edge at the component's
            // top, so it opens above the link.
            popup.show(RelativePoint(component, Point(0, -popupSize.height)))
        } else {
            popup.showInFocusCenter()
        }
    }

    private fun enableDnD(targetComponent: JComponent, disposable: Disposable, panel: JPanel, project: Project) {
        DnDSupport.createBuilder(targetComponent)
            .setDisposableParent(disposable)
            .setDropHandler { event -> dropDnD(event, project) }
            .setTargetChecker { event -> checkTarget(panel, event) }
            .disableAsSource()
            .enableAsNativeTarget()
            .install()
    }

    /**
     * Reads the dragged objects in the tree's flavor and keeps only DasTable elements that
     * isDataTable accepts; non-array payloads and transfer failures give an empty result.
     */
    private fun DnDEvent.getTables(): JBIterable<DasTable> = try {
        val rawList = getTransferData(DnDEventImpl.ourDataFlavor)
        if (rawList is Array<*>) {
            JBIterable.of(*rawList).filter(DasTable::class.java).filter(DbImplUtilCore::isDataTable)
        }
        else JBIterable.empty()
    } catch (e: IOException) {
        JBIterable.empty()
    } catch (e: UnsupportedFlavorException) {
        JBIterable.empty()
    }

    private fun checkTarget(panel: JPanel, event: DnDEvent): Boolean {
        // Drags started inside the data tool window itself are not dropped here
        if (event.attachedObject is DataSpellDataToolwindowDragNDropBean) {
            event.isDropPossible = false
            return true
        }

        val tables = event.getTables()
        val files = FileCopyPasteUtil.getVirtualFileListFromAttachedObject(event.attachedObject)
        // A drop is allowed if it carries at least one data table or at least one regular file;
        // directories alone do not qualify.
        val isDropPossible = tables.any() || files.any { it.isFile }

        if (isDropPossible) {
            // Highlights the whole content panel, even when the tree is the actual target.
            val relativeRect = RelativeRectangle(panel, panel.bounds)
            event.setHighlighting(relativeRect, 1)
        }
        event.isDropPossible = isDropPossible
        return isDropPossible
    }

    /**
     * Adds dropped tables and files to the workspace context service.
     */
    private fun dropDnD(event: DnDEvent, project: Project) {
        val tables = event.getTables()
        val tableDescriptors = tables.mapNotNull { table ->
            table as DbElement
            // Tables without a basic element or object path are skipped.
            val path = table.getBasicElement()?.objectPath ?: return@mapNotNull null
            // Each descriptor pairs the object path with the owning data source's unique id.
            TableDescriptor(path, table.dataSource.uniqueId)
        }

        // addTables is called even with an empty list, while addFiles runs only when at least one
        // regular file was dropped.
        DataSpellWorkspaceContextService.getInstance(project).addTables(tableDescriptors)
        FileCopyPasteUtil.getVirtualFileListFromAttachedObject(event.attachedObject)
            .filter { it.isFile }
            .takeIf { it.isNotEmpty() }
            ?.let { DataSpellWorkspaceContextService.getInstance(project).addFiles(it) }
    }

    /**
     * The list order is the button order: popular databases, then attach file, then more options.
     */
    private fun collectEmptyPanelActionsInfo(): List<DataWindowEmptyStateAction> = buildList {
        val datasourceActions = popularDatabases.map { createDataSourceAction(it) }
        addAll(datasourceActions)

        val actionNode = DataWindowEmptyStateAction(
            DataSpellImplBundle.message("action.DataSpellAttachFileAction.text"),
            AllIcons.Actions.Attach
        ) { project, _ ->
            DataSpellAttachFileAction.attachNewFile(project)
        }
        add(actionNode)

        // Opens the full add-data-source group as a popup, positioned from the clicked component's
        // data context; it does nothing if the event source is not a JComponent.
        val moreActionsInfo = DataWindowEmptyStateAction(DataSpellImplBundle.message("action.more.options.text"),
                                                         AllIcons.Actions.MoreHorizontal
        ) { _, event ->
            (event.source as? JComponent)?.also { component ->
                val dataContext = DataManager.getInstance().getDataContext(component)
                val action =
                    ActionManager.getInstance().getAction("DataSpellAddDataSourceActionGroup") as ActionGroup
                val popup = JBPopupFactory.getInstance()
                    .createActionGroupPopup(null,
                                            action,
                                            dataContext,
                                            JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                                            false)
                popup.showInBestPositionFor(dataContext)
            }
        }
        add(moreActionsInfo)
    }

    /**
     * One intro row, then one full-width button per entry in emptyPanelActionsInfo.
     */
    private fun createEmptyStatePanel(project: Project) = panel {
        row {
            comment(DataSpellImplBundle.message("text.add.data.from.external.source.or.upload.file"))
        }
        emptyPanelActionsInfo.forEachIndexed { index, (name, icon, action) ->
            row {
                cell(DisclosureButton().apply {
                    setArrowIcon(null)
                })
                    .align(AlignX.FILL)
                    .customize(UnscaledGaps(top = if (index == 0) 5 else 0, bottom = 5))
                    .applyToComponent {
                        text = name
                        this.icon = icon
                        isFocusable = false
                        addActionListener {
                            // The ActionEvent is passed on so the more-options action can find the
                            // clicked button as its source.
                            action(project, it)
                        }
                    }
            }
        }
    }

    /**
     * Uses the first registered driver whose Dbms matches and throws if none matches. The click
     * handler defers its work with invokeLater, recording the driver as recently used and then
     * opening the dialog.
     */
    private fun createDataSourceAction(dbms: Dbms) =
        (DatabaseDriverManager.getInstance().drivers.firstOrNull { DbImplUtilCore.getDbms(it) == dbms }
            ?: error("Driver not found"))
            .let { driver ->
                DataWindowEmptyStateAction(
                    dbms.displayName,
                    driver.getIcon(0)
                ) { project, _ ->
                    ApplicationManager.getApplication().invokeLater {
                        addToLruCache(project, driver)
                        DataSpellDataToolWindowUtils.addDataSourceAndSelectTablesDialog(project, driver)
                    }
                }
            }

    /**
     * Destructured in createEmptyStatePanel into name, icon and action, so the order of the
     * constructor parameters matters there.
     */
    private data class DataWindowEmptyStateAction(
        @NlsActions.ActionText val text: String,
        val icon: Icon,
        val action: (Project, ActionEvent) -> Unit
    )
}
