/*
 * Builds the content of the data tool window and swaps it between an empty-state view of quick-add
 * buttons and a tree of the workspace's tables and files. createPanelComponent starts a coroutine
 * that watches the workspace context service and turns each state change into an "is empty" flag.
 * Whenever that flag changes, it rebuilds the panel on the EDT and reinstalls drag-and-drop under
 * a fresh disposable. checkTarget accepts dragged database data tables or plain files, and dropDnD
 * adds them to the workspace. The empty-state buttons come from a lazily built list: one action
 * per popular database, then attach file, then a popup of more data source options.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.database.Dbms
import com.intellij.database.actions.DatabaseViewActions
import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.database.dataSource.DatabaseDriverManager
import com.intellij.database.model.DasTable
import com.intellij.database.model.getBasicElement
import com.intellij.database.model.getObjectPath
import com.intellij.database.psi.DbElement
import com.intellij.database.util.DbImplUtilCore
import com.intellij.dataspell.impl.DSCoroutineService
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.dataspell.impl.toolwindow.actions.DataSpellAttachFileAction
import com.intellij.dataspell.impl.toolwindow.manageTablesDialog.DataSpellDataToolWindowUtils
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDEventImpl
import com.intellij.ide.dnd.DnDSupport
import com.intellij.ide.dnd.FileCopyPasteUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.ui.components.DisclosureButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.containers.JBIterable
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.event.ActionEvent
import java.io.IOException
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal object DataSpellDataPanelService {

  private const val PANEL_LEFT_RIGHT_GAP = 12

  /**
   * The list is built on first use, so driver lookups run only when the empty state is first
   * shown; createDataSourceAction throws if a matching driver is missing.
   */
  private val emptyPanelActionsInfo: List<DataWindowEmptyStateAction> by lazy { collectEmptyPanelActionsInfo() }

  const val LRU_KEY = "DataSpellDriversLRU"

  fun addToLruCache(project: Project, driver: DatabaseDriver) {
    // Records the driver id in the recent list stored under LRU_KEY; the database buttons in the
    // empty state call this before opening their dialog.
    DatabaseViewActions.addToLRUNames(project, 5, LRU_KEY, driver.getId())
  }

  fun getLruIds(project: Project?): List<String> {
    // Without a project there is no per-project list, so callers get an empty list instead of a
    // failure.
    if (project == null) return emptyList()
    return DatabaseViewActions.getLRUNames(project, LRU_KEY)
  }

  fun createPanelComponent(project: Project, parentDisposable: Disposable): JComponent {
    val panel = JPanel(BorderLayout())
    panel.border = JBUI.Borders.empty(0, PANEL_LEFT_RIGHT_GAP)
    // The coroutine is tied to parentDisposable, and the returned panel stays blank until the
    // first state emission arrives.
    project.service<DSCoroutineService>().coroutineScope.runInCoroutine(parentDisposable) {
      val service = project.service<DataSpellWorkspaceContextService>()
      // Owns the currently installed drop support, so each rebuild can remove the old handler
      // before it installs a new one.
      var dndDisposable: Disposable? = null
      // Rebuild the panel whenever the workspace switches between empty and non-empty
      service.stateChanged.map { service.tables.isEmpty() && service.files.isEmpty() }.distinctUntilChanged().
      collect { isEmpty ->
        withContext(Dispatchers.EDT) {
          dndDisposable?.let { Disposer.dispose(it) }
          // The new disposable is a child of parentDisposable, so disposing the tool window also
          // removes the current drop support.
          dndDisposable = Disposer.newDisposable(parentDisposable)

          panel.removeAll()
          if (isEmpty) {
            panel.add(createEmptyStatePanel(project))
            // In the empty state, the placeholder panel itself is the drop target.
            enableDnD(panel, dndDisposable, panel, project)
          }
          else {
            val tree = DataSpellDataTree.create(project, parentDisposable)
            tree.border = JBUI.Borders.empty()
            PopupHandler.installPopupMenu(tree, "DataSpellDataTreePopup", "DataSpellDataTreePopupGroup")
            // A border value of 0 gives the scroll pane no border, so the panel's side gaps are
            // the only margins.
            val scrollTree = ScrollPaneFactory.createScrollPane(tree, 0)
            panel.add(scrollTree)
            // The tree receives drops, but checkTarget highlights the whole outer panel.
            enableDnD(tree, dndDisposable, panel, project)
          }
          // Revalidating the parent makes the layout pick up the swapped child.
          panel.parent.revalidate()
        }
      }
    }
    return panel
  }

  private fun enableDnD(targetComponent: JComponent, parentDisposable: Disposable?, panel: JPanel, project: Project) {
    // Receive-only drop support; the native target lets files dragged from the operating system be
    // accepted.
    DnDSupport.createBuilder(targetComponent)
      .setDisposableParent(parentDisposable)
      .setDropHandler { event -> dropDnD(event, project) }
      .setTargetChecker { checkTarget(panel, it) }
      .disableAsSource()
      .enableAsNativeTarget()
      .install()
  }

  private fun getTables(event: DnDEvent): JBIterable<DasTable> {
    try {
      val o = event.getTransferData(DnDEventImpl.ourDataFlavor)
      if (o is Array<*>) {
        // Only DasTable entries that are data tables are kept from the IDE's own transfer payload.
        return JBIterable.of(*o).filter(DasTable::class.java).filter(DbImplUtilCore::isDataTable)
      }
    }
    catch (ignore: IOException) {
    }
    catch (ignore: UnsupportedFlavorException) {
    }
    // A missing flavor, an IO failure or a non-array payload all give no tables, so a drop can
    // still be checked for files.
    return JBIterable.empty()
  }

  private fun checkTarget(
    panel: JPanel,
    event: DnDEvent,
  ): Boolean {
    // Items dragged from this tool window's own tree carry this bean; the event is claimed but
    // marked not droppable, so they can't be dropped back here.
    if (event.getAttachedObject() is DataSpellDataToolwindowDragNDropBean) {
      event.setDropPossible(false);
      return true;
    }
    val tables = getTables(event)
    val files = FileCopyPasteUtil.getVirtualFileListFromAttachedObject(event.attachedObject)
    // For example, a folder alone gives false, while a folder plus a CSV file gives true because
    // one entry is a file.
    val isDropPossible = tables.any() || files.any { VirtualFileUtil.isFile(it)}
    if (isDropPossible) {
      val rectangle = RelativeRectangle(panel, panel.bounds)
      event.setHighlighting(rectangle, DnDEvent.DropTargetHighlightingType.RECTANGLE)
    }
    event.setDropPossible(isDropPossible)
    return isDropPossible
  }

  private fun dropDnD(event: DnDEvent, project: Project) {
    val tables = getTables(event)
    // Tables whose basic element or object path can't be resolved are skipped without notice.
    val tableDescriptors = tables.mapNotNull {
      val basicElement = (it as DbElement).getBasicElement() ?: return@mapNotNull null
      val objectPath = getObjectPath(basicElement) ?: return@mapNotNull null
      TableDescriptor(objectPath, it.getDataSource().getUniqueId())
    }

    // addTables is called even when no descriptors were built, unlike addFiles below.
    DataSpellWorkspaceContextService.getInstance(project).addTables(tableDescriptors)
    // Directories are removed with the same isFile check that checkTarget uses.
    val files = FileCopyPasteUtil.getVirtualFileListFromAttachedObject(event.attachedObject).filter { VirtualFileUtil.isFile(it) }
    if (files.isNotEmpty()) {
      DataSpellWorkspaceContextService.getInstance(project).addFiles(files)
    }
  }

  private fun collectEmptyPanelActionsInfo(): List<DataWindowEmptyStateAction> {
    // Database actions come first, then attach and more options; the buttons appear in this order.
    val destination = popularDatabases.map{ createDataSourceAction(it) }
    return destination + listOf(
      DataWindowEmptyStateAction(
        text = DataSpellImplBundle.message("action.DataSpellAttachFileAction.text"),
        icon = AllIcons.Actions.Attach
      ) { project, _ ->
        DataSpellAttachFileAction.attachNewFile(project)
      },
      DataWindowEmptyStateAction(
        text = DataSpellImplBundle.message("action.more.options.text"),
        icon = AllIcons.Actions.MoreHorizontal
      ) { _, e ->
        val component = e.source
        // The popup needs a component to take its data context from; other event sources do
        // nothing.
        if (component !is JComponent) return@DataWindowEmptyStateAction
        val dataContext = DataManager.getInstance().getDataContext(component)
        // Shows the data source action group with speed search enabled.
        val popup = JBPopupFactory.getInstance().createActionGroupPopup(null,
                                                                        ActionManager.getInstance().getAction("DataSpellAddDataSourceActionGroup") as ActionGroup,
                                                                        dataContext, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                                                                        false)
        popup.showInBestPositionFor(dataContext)
      }
    )
  }

  private fun createEmptyStatePanel(project: Project): DialogPanel {
    return panel {
      row {
        comment(DataSpellImplBundle.message("text.add.data.from.external.source.or.upload.file"))
      }

      @Suppress("HardCodedStringLiteral")
      emptyPanelActionsInfo.forEachIndexed { index, action ->
        row {
          val button = DisclosureButton().apply {
            arrowIcon = null
          }
          cell(button).align(AlignX.FILL)
            .customize(UnscaledGaps(top = if (index == 0) 5 else 0, bottom = 5))
            .applyToComponent {
              text = action.text
              icon = action.icon
              isFocusable = false

              addActionListener {
                // The ActionEvent is passed through so the more-options action can read its source
                // component.
                action.action(project, it)
              }
            }
        }
      }
    }
  }

  private fun createDataSourceAction(dbms: Dbms): DataWindowEmptyStateAction {
    // Picks the first registered driver whose DBMS matches; if there is none, error throws
    // IllegalStateException while the lazy list is being built.
    val driver = DatabaseDriverManager.getInstance().drivers.firstOrNull { DbImplUtilCore.getDbms(it) == dbms } ?: error("Driver not found")
    return DataWindowEmptyStateAction(dbms.displayName, driver.getIcon(0)) { project, _ ->
      ApplicationManager.getApplication().invokeLater {
        addToLruCache(project, driver)
        DataSpellDataToolWindowUtils.addDataSourceAndSelectTablesDialog(project, driver)
      }
    }
  }

  /**
   * Pairs a button's label and icon with the callback its click runs.
   */
  private data class DataWindowEmptyStateAction(
    @NlsActions.ActionText
    val text: String,
    val icon: Icon,
    val action: (project: Project, event: ActionEvent) -> Unit
  )
}
