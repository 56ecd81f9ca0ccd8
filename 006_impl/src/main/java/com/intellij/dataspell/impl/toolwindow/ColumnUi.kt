/*
 * Opens the data view of one column, found by its name inside its table; navigate returns false
 * when the column cannot be resolved.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.database.psi.DbColumn
import com.intellij.database.psi.DbElement
import com.intellij.database.util.DasUtil
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.view.DbNavigationUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.OpenSourceUtil

data class ColumnUi(@NlsSafe val name: String,
                    val table: DbElement) : UiElement {
  override fun navigate(project: Project): Boolean {
    // The first column whose name matches exactly is taken; if none matches, nothing is opened.
    val dasColumn = DasUtil.getColumns(table).find { it.name == name } ?: return false
    // A match that does not resolve to a DbColumn also returns false before any navigation starts.
    val psiColumn = DbImplUtilCore.findElement(table.dataSource, dasColumn) as? DbColumn ?: return false
    val navigatableElement = DbNavigationUtils.createToDataNavigatable(psiColumn)
    OpenSourceUtil.navigate(true, true, navigatableElement)
    return true
  }
}
