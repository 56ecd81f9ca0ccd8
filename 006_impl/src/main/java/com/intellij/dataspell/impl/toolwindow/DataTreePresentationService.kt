/*
 * Builds the tree's display data for each element type by appending styled text fragments to a
 * PresentationData and setting an icon. Resolved elements show their real name in regular style,
 * while unresolved ones fall back to a stored identifier or path in error style. Tables and files
 * get a second, grayed fragment for context. Two private extension helpers return the same
 * instance, so each branch can chain its calls in display order.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.database.psi.DbPresentationCore
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.SimpleTextAttributes
import icons.DatabaseIcons
import javax.swing.Icon

internal object DataTreePresentationService {
    /**
     * Table and file branches append the name, two spaces, then the grayed context, so a table
     * orders in schema public reads "orders  public" with only public grayed. Unresolved data
     * sources and tables get no icon. Any other UiElement, such as Root or Placeholder, falls to
     * the else branch and shows its toString text.
     */
    fun getPresentation(element: UiElement, project: Project): PresentationData {
        return when (element) {
            is DataSourceUi.Resolved ->
                PresentationData()
                    .withText(element.dbDataSource.name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
                    .withIcon(element.dbDataSource.dbms.icon)
            is DataSourceUi.Unresolved -> PresentationData().withText(
                element.dataSourceUniqueId,
                SimpleTextAttributes.ERROR_ATTRIBUTES
            )
            is TableUi.Resolved ->
                PresentationData()
                    .withText(element.table.name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
                    .withText("  ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
                    .withText(element.schemaName, SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    .withIcon(DbPresentationCore.getIcon(element.table.kind))
            is TableUi.Unresolved ->
                PresentationData()
                    .withText(
                        element.tableDescriptor.objectPath.toString(),
                        SimpleTextAttributes.ERROR_ATTRIBUTES
                    )

            is FileUi.Resolved ->
                PresentationData()
                    .withText(element.name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
                    .withText("  ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
                    .withText(element.getPresentableUrl(project), SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    .withIcon(DatabaseIcons.Table)

            is FileUi.Unresolved ->
                PresentationData()
                    .withText(element.name, SimpleTextAttributes.ERROR_ATTRIBUTES)
                    .withText("  ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
                    .withText(element.getPresentableUrl(project), SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    .withIcon(DatabaseIcons.Table)

            is ColumnUi ->
                PresentationData()
                    .withText(element.name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
                    .withIcon(DatabaseIcons.Col)
            else -> PresentationData().withText(
                element.toString(),
                SimpleTextAttributes.REGULAR_ATTRIBUTES
            )
        }
    }

    /**
     * Calls setIcon and returns the same PresentationData so a call chain can continue.
     */
    private fun PresentationData.withIcon(icon: Icon): PresentationData {
        setIcon(icon)
        return this
    }

    /**
     * Each call appends another fragment, so fragments appear in call order.
     */
    private fun PresentationData.withText(
        @NlsContexts.Label text: String,
        attributes: SimpleTextAttributes
    ): PresentationData {
        addText(text, attributes)
        return this
    }
}
