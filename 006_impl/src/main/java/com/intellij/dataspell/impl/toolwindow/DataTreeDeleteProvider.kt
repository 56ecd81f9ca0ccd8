/*
 * Handles the detach (delete) action for items selected in the data tree. When a selected item is
 * a DataSourceUi, the workspace context service replaces that data source's tables with an empty
 * list. When it is a DescriptorHolder, its descriptor is removed through removeWithUndoSupport.
 * The action is enabled when at least one selected item is one of these two kinds.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.data.removeWithUndoSupport
import com.intellij.ide.DeleteProvider
import com.intellij.ide.TitledHandler
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.collections.emptyList

internal class DataTreeDeleteProvider(val project: Project) : DeleteProvider, TitledHandler {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update checks such as canDeleteElement run on a background thread, not the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun deleteElement(dataContext: DataContext) {
    // When the context has no selected items, nothing is detached.
    val selectedItems = dataContext.getData(PlatformDataKeys.SELECTED_ITEMS)?.asSequence() ?: return
    for (selectedItem in selectedItems) {
      if (selectedItem is DataSourceUi) {
        val service = project.service<DataSpellWorkspaceContextService>()
        // An empty replacement list detaches every table of this data source at once.
        service.replaceTablesInDataSource(selectedItem.dataSourceUniqueId, emptyList())
      }
      else if (selectedItem is DescriptorHolder) {
        val service = project.service<DataSpellWorkspaceContextService>()
        service.removeWithUndoSupport(selectedItem.descriptor)
      }
      else {
        // Items of any other type are skipped; later items that qualify are still detached.
        continue
      }
    }
  }

  override fun canDeleteElement(dataContext: DataContext): Boolean {
    val selectedItems = dataContext.getData(PlatformDataKeys.SELECTED_ITEMS)?.asSequence() ?: return false
    // The action is enabled if any one item qualifies; in a mixed selection, deleteElement skips
    // the other items.
    return selectedItems.any { it is DescriptorHolder || it is DataSourceUi }
  }

  override fun getActionTitle(): String = DataSpellImplBundle.message("action.detach.text")
}
