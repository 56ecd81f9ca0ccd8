/*
 * A dialog for choosing tables from the given data sources: a checked tree with a search field on
 * the left, a row preview in the middle and a table info panel on the right. Selecting a table
 * node builds a read-only hook-up that runs a generated select of all columns, one page of rows at
 * a time. The preview panel and its hook-up are cached together under the tree path, so selecting
 * a table again reuses them instead of loading again. OK calls manageTablesTree.apply() before the
 * dialog closes. The companion opens the dialog either non-modal or modal, and the modal form
 * returns the enabled tables.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.DatabaseBundle
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.database.datagrid.DataGridUtil
import com.intellij.database.datagrid.DatabaseGridDataHookUp
import com.intellij.database.datagrid.DbGridDataHookUpUtil
import com.intellij.database.datagrid.GridRequestSource
import com.intellij.database.model.ModelFun
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbElement
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.database.script.generator.dml.SelectGenerationResult
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.util.AsyncTask
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.database.view.DataSourceNode
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SideBorder
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.tree.TreeUtil
import java.awt.BorderLayout
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.tree.TreePath

/**
 * The constructor is private, so instances come only from the companion's show and
 * showAndGetTables.
 */
internal class ManageTablesDialog private constructor(
  private val project: Project,
  private val dbDataSources: List<DbDataSource>,
) : DialogWrapper(project) {
  private lateinit var manageTablesTree: ManageTablesTree
  /**
   * Object paths of workspace tables whose data source is one of dbDataSources; filled in
   * createCenterPanel and passed to the tree.
   */
  private lateinit var alreadyAddedTables: Set<ObjectPath>
  private lateinit var previewEmptyText: SimpleColoredComponent

  /**
   * Both caches are keyed by the same tree path and written together in the selection listener;
   * each hook-up is tied to the dialog's disposable.
   */
  private val tablePreviewComponentsCache: MutableMap<TreePath, JBLoadingPanel> = mutableMapOf()
  private val tableHookUpsCache: MutableMap<TreePath, DatabaseGridDataHookUp> = mutableMapOf()

  init {
    // DialogWrapper.init() builds the center panel, so the lateinit fields are set only after this
    // call.
    init()
    isModal = false
    title = DataSpellImplBundle.message("group.DataSpellManageAttachedTablesActionGroup.text")
    setSize(JBUIScale.scale(1000), JBUIScale.scale(700))
    okAction.putValue(Action.NAME, DataSpellImplBundle.message("select.tables.add"))
    isResizable = true
  }

  override fun createCenterPanel(): JComponent {
    val dataSourceIds = dbDataSources.mapTo(HashSet()) { it.uniqueId }
    val service = project.service<DataSpellWorkspaceContextService>()
    // For example, if the workspace holds tables from data sources A and B and only A was passed
    // in, only A's object paths are kept.
    alreadyAddedTables = service.tables.mapNotNullTo(HashSet()) {
      if (dataSourceIds.contains(it.dataSourceUniqueId)) it.objectPath else null
    }

    previewEmptyText = SimpleColoredComponent()
    val generalTableInfoPanel = GeneralTableInfoPanel(project)
    val infoScrollPane = ScrollPaneFactory.createScrollPane(generalTableInfoPanel, SideBorder.NONE)

    manageTablesTree = ManageTablesTree(project, dbDataSources, alreadyAddedTables, disposable)
    val searchField = manageTablesTree.installSearchField()
    val scrollTree = ScrollPaneFactory.createScrollPane(manageTablesTree.component, SideBorder.NONE)

    val leftPanel = JPanel(BorderLayout()).apply {
      add(searchField, BorderLayout.NORTH)
      add(scrollTree, BorderLayout.CENTER)
    }

    previewEmptyText.append(DataSpellImplBundle.message("general.table.info.panel.empty.text"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
    previewEmptyText.setTextAlign(SwingConstants.CENTER)

    // Create the table preview panel
    val tablePreviewPanel = JPanel(BorderLayout()).apply {
      add(previewEmptyText, BorderLayout.CENTER)
    }

    // Preview on the left, table info on the right
    val rightSplitter = OnePixelSplitter(false, 0.7f).apply {
      firstComponent = tablePreviewPanel
      secondComponent = infoScrollPane
    }

    val splitter = OnePixelSplitter(false, 0.3f).apply {
      firstComponent = leftPanel
      secondComponent = rightSplitter
    }

    val mainPanel = JPanel(BorderLayout()).apply {
      add(splitter, BorderLayout.CENTER)
    }
    // Focus is requested later because the tree is not yet showing while the panel is being built.
    ApplicationManager.getApplication().invokeLater {
      manageTablesTree.component.requestFocusInWindow()
    }

    bindTreeAndPreviewPanel(generalTableInfoPanel, tablePreviewPanel)

    return mainPanel
  }

  private fun bindTreeAndPreviewPanel(generalTableInfoPanel: GeneralTableInfoPanel, tablePreviewPanel: JPanel) {
    manageTablesTree.addTreeSelectionListener { event ->
      val selectedPath = event?.newLeadSelectionPath
      val selectedNode = selectedPath?.lastPathComponent as? CheckedTreeNode
      val tableInfo = selectedNode?.userObject

      // There are three outcomes: a cached preview, a newly built preview, or the empty text when
      // no table is selected or no hook-up can be made.
      var newTablePreview: JComponent?
      val databaseHookUp: DatabaseGridDataHookUp?
      if (selectedPath != null && tableInfo is TableInfo) {
        newTablePreview = tablePreviewComponentsCache[selectedPath]
        // A cached preview skips building a hook-up; the info panel gets the hook-up cached with it.
        databaseHookUp = if (newTablePreview == null) prepareHookUp(selectedPath, tableInfo) else tableHookUpsCache[selectedPath]
        if (newTablePreview == null)
          // When no hook-up can be built, nothing is cached, so selecting the same node again
          // tries again.
          if (databaseHookUp == null)
            newTablePreview = previewEmptyText
          else {
            val tablePreview = createTablePreviewPanel(databaseHookUp)
            tablePreviewComponentsCache[selectedPath] = tablePreview
            tableHookUpsCache[selectedPath] = databaseHookUp
            newTablePreview = tablePreview
          }
      }
      else {
        databaseHookUp = null
        newTablePreview = previewEmptyText
      }

      // Update table info panel
      generalTableInfoPanel.setTable(tableInfo as? TableInfo, databaseHookUp)

      // Update preview
      tablePreviewPanel.removeAll()
      // The old preview is removed before the new one is added, because the panel shows a single
      // component in its center.
      tablePreviewPanel.add(newTablePreview, BorderLayout.CENTER)
      tablePreviewPanel.revalidate()
      tablePreviewPanel.repaint()

      generalTableInfoPanel.revalidate()
      generalTableInfoPanel.repaint()
    }
  }

  override fun doOKAction() {
    // Tree changes are applied while the dialog is still open; super.doOKAction() then closes it.
    manageTablesTree.apply()

    super.doOKAction()
  }

  fun prepareHookUp(selectedPath: TreePath, userObject: TableInfo): DatabaseGridDataHookUp? {
    // The data source comes from the nearest DataSourceNode on the selected path; a table that has
    // none gets no preview.
    val node = TreeUtil.findObjectInPath(selectedPath, DataSourceNode::class.java)
    val dataSource: LocalDataSource = node?.localDataSource ?: return null
    val objectPath = ModelFun.getObjectPath(userObject.basicElement)

    // The matching DbDataSource is found by uniqueId, and the table must resolve in its model, or
    // null is returned.
    val source = dbDataSources.find { it.uniqueId == dataSource.uniqueId }
    val dasTable: DbElement = source?.findElement(objectPath) ?: return null

    val generator = dmlGenerator(dataSource.dbms)
    val task = allColumns(dasTable).version(dataSource.version)
    // The select is generated for the data source's dbms and version, using a builder made for UI
    // execution.
    val result: SelectGenerationResult = generator.generate<SelectGenerationResult>(task.build(DbImplUtilCore.createBuilderForUIExec(dataSource.dbms, dasTable)))
    val query = result.statement
    // The hook-up is registered with the dialog's disposable, so it is disposed together with the
    // dialog.
    val hookUp = DbGridDataHookUpUtil.createReadOnlyDatabaseHookUp(project, dataSource, disposable, query, dasTable, DGDepartment.DATA_IMPORT)
    // With a page size of 50, the preview loads at most 50 rows on its first page.
    hookUp.pageModel.pageSize = DEFAULT_PREVIEW_TABLE_SIZE

    return hookUp
  }

  fun createTablePreviewPanel(hookUp: DatabaseGridDataHookUp): JBLoadingPanel {
    val grid = DataGridUtil.createPreviewDataGrid(project, hookUp)
    val source = GridRequestSource(DataGridRequestPlace(grid))

    // The first-page load runs through AsyncTask under the "loading preview" progress title and
    // captures the current modality; its completion is reported on source.actionCallback.
    AsyncTask.captureModality(AsyncTask.frame(DatabaseBundle.message("progress.title.loading.preview"))).sync { hookUp.loader.loadFirstPage(source) }

    val component = grid.getPanel().getComponent()
    // The grid component is laid out and repainted again once the load finishes.
    source.actionCallback.doWhenDone {
      component.revalidate()
      component.repaint()
    }
    return component
  }

  companion object {

    /**
     * The number of rows in one preview page, applied in prepareHookUp.
     */
    private const val DEFAULT_PREVIEW_TABLE_SIZE = 50

    @RequiresEdt
    internal fun show(project: Project, dbDataSources: List<DbDataSource>) {
      ThreadingAssertions.assertEventDispatchThread()
      val manageTablesDialog = ManageTablesDialog(project, dbDataSources)
      // The dialog is shown inside a write-intent read action on the event dispatch thread.
      ApplicationManager.getApplication().runWriteIntentReadAction<Unit, Throwable> { manageTablesDialog.show() }
    }

    /**
     * The modal form of [show]: returns the tables the data sources hold after OK, none after
     * cancel.
     */
    @RequiresEdt
    internal fun showAndGetTables(project: Project, dbDataSources: List<DbDataSource>): List<TableDescriptor> {
      ThreadingAssertions.assertEventDispatchThread()
      val manageTablesDialog = ManageTablesDialog(project, dbDataSources)
      // Modality is switched on before showAndGet, which overrides the non-modal setting made in
      // init.
      manageTablesDialog.isModal = true
      if (!manageTablesDialog.showAndGet()) return emptyList()
      // The values of the enabled-node map are flattened into one list.
      return manageTablesDialog.manageTablesTree.collectEnabledNodes().values.flatten()
    }
  }
}
