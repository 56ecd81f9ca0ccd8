/*
 * Models a table shown in the tool window as either unresolved or resolved against a database
 * element. Both variants expose their table descriptor as the generic descriptor. Only the
 * resolved variant carries the database element, its schema name and its column nodes, and it can
 * navigate to the table's data.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.database.psi.DbElement
import com.intellij.database.view.DbNavigationUtils
import com.intellij.dataspell.impl.data.Descriptor
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.OpenSourceUtil

sealed class TableUi : UiElement, DescriptorHolder {
    abstract val tableDescriptor: TableDescriptor

    /**
     * Lets code that only knows DescriptorHolder reach the table descriptor without checking which
     * variant it holds.
     */
    override val descriptor: Descriptor
        get() = tableDescriptor

    /**
     * Has no database element, so it keeps the default navigate from UiElement, which returns
     * false.
     */
    data class Unresolved(override val tableDescriptor: TableDescriptor) : TableUi()

    data class Resolved(override val tableDescriptor: TableDescriptor, val table: DbElement,
                        @NlsSafe val schemaName: String,
                        val columns: List<ColumnUi>) : TableUi() {
        /**
         * Opens the table's data view through the platform navigation utility and reports true,
         * even if nothing opens.
         */
        override fun navigate(project: Project): Boolean {
            OpenSourceUtil.navigate(true, true, DbNavigationUtils.createToDataNavigatable(table))
            return true
        }
    }
}
