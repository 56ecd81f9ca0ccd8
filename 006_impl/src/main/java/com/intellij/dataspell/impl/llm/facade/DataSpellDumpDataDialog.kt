/*
 * Reuses the database dump dialog with its extractor preselected by id, so callers can confirm an
 * export without user input. The OK action stays disabled unless the selected extractor still has
 * that id.
 */
package com.intellij.dataspell.impl.llm.facade

import com.intellij.database.datagrid.GridUtil
import com.intellij.database.extractors.DataExtractorFactories
import com.intellij.database.extractors.DataExtractorFactory
import com.intellij.database.run.actions.DumpSource
import com.intellij.database.settings.CsvSettings
import com.intellij.database.view.ui.DbDumpDataDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox

internal class DataSpellDumpDataDialog(
  project: Project,
  source: DumpSource<*>,
  private val defaultExtractorFactoryId: String
) : DbDumpDataDialog(project, source, null) {

  init {
    // If no factory has this id, the combo keeps its default and isOKActionEnabled later returns
    // false.
    val factory = DataExtractorFactories.findById(defaultExtractorFactoryId, GridUtil::suggestPlugin, CsvSettings.getSettings())
    if (factory != null) {
      myForm.extractorComboBox.setSelectedItemForce(factory)
    }
  }

  /**
   * Briefly makes a non-editable combo editable so selectedItem accepts the item even if it is not
   * in the model, and restores the flag even when setting fails.
   */
  private fun <T> ComboBox<T>.setSelectedItemForce(item: T) {
    if (isEditable) {
      selectedItem = item
      return
    }

    try {
      isEditable = true
      selectedItem = item
    }
    finally {
      isEditable = false
    }
  }

  override fun isOKActionEnabled(): Boolean {
    val selectedFactory = myForm.extractorComboBox.selectedItem as? DataExtractorFactory
    // This is also false when the selection isn't a DataExtractorFactory, since a null id never
    // equals the requested one.
    if (defaultExtractorFactoryId != selectedFactory?.id) {
      return false
    }

    return super.isOKActionEnabled()
  }
}
