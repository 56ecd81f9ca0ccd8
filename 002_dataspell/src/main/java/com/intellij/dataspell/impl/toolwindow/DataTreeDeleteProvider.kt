/*
 * Detaches selected entries from the data tool window. Selected data source nodes lose all their
 * tables. Items that hold a descriptor are removed through the workspace context service with undo
 * support.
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

internal class DataTreeDeleteProvider(val project: Project) : DeleteProvider, TitledHandler {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // Enablement checks run on a background thread.
    return ActionUpdateThread.BGT
  }

  override fun deleteElement(dataContext: DataContext) {
    // Without a selection in the context, nothing happens.
    val elementsToDelete = dataContext.getData(PlatformDataKeys.SELECTED_ITEMS) ?: return
    for (selectedItem in elementsToDelete) {
      if (selectedItem is DataSourceUi) {
        // The data source is addressed by its unique id, and replacing its table list with an
        // empty list detaches all of its tables at once.
        project.service<DataSpellWorkspaceContextService>().replaceTablesInDataSource(selectedItem.dataSourceUniqueId, emptyList())
      }
      else if (selectedItem is DescriptorHolder) {
        project.service<DataSpellWorkspaceContextService>().removeWithUndoSupport(selectedItem.descriptor)
      }
      else {
        // Unsupported items are skipped; later items that qualify are still detached.
        continue
      }
    }
  }

  override fun canDeleteElement(dataContext: DataContext): Boolean {
    val elementsToDelete = dataContext.getData(PlatformDataKeys.SELECTED_ITEMS) ?: return false
    // Enabled when at least one selected item is a kind that deleteElement handles, even if other
    // selected items will be skipped.
    return elementsToDelete.any { it is DescriptorHolder || it is DataSourceUi }
  }

  override fun getActionTitle(): String? {
    return DataSpellImplBundle.message("action.detach.text")
  }
}
