package com.intellij.dataspell.jupyter.customCells.variable.text.utils

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.ui.JupyterVariableCellToolbarSupport
import com.intellij.dataspell.jupyter.customCells.variable.codegen.JupyterVariableCellProvider
import com.intellij.dataspell.jupyter.customCells.variable.settings.JupyterVariableCellSettingsProvider
import com.intellij.dataspell.jupyter.customCells.variable.text.metadata.JupyterVariableCellTextMetadata
import com.intellij.dataspell.jupyter.customCells.variable.text.metadata.variableTextMetadata
import com.intellij.dataspell.jupyter.customCells.variable.text.metadata.variableTextMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.variable.ui.showDynamicTextFieldsPopup
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Provider for Jupyter text cells that handles metadata and code generation.
 * This class encapsulates all text-specific behavior for text cells.
 */
object JupyterVariableCellTextProvider : JupyterVariableCellProvider, 
                           JupyterVariableCellToolbarSupport, 
                           JupyterVariableCellSettingsProvider {

  /**
   * The cell type associated with these text cells.
   */
  override val cellType: JupyterCellType = JupyterCellType.TEXT_FIELD
  /**
   * Initializes metadata for a new text cell.
   * 
   * @param cell The JupyterCell to initialize metadata for
   */
  override fun initializeMetadata(cell: JupyterCell) {
    // Writing the default back makes it stored metadata, so later variableTextMetadata reads
    // find it instead of null.
    val metadata = cell.variableTextMetadataOrDefault
    cell.variableTextMetadata = metadata
  }
  /**
   * Creates the toolbar panel for text cells.
   * 
   * @param editor The EditorImpl instance
   * @param cell The EditorCell instance
   * @return A JComponent representing the toolbar panel
   */
  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    return TextToolbarPanelJupyter(editor, cell)
  }
  /**
   * Generates code for a text cell.
   * 
   * @param cell The JupyterCell to generate code for
   * @return The generated code, or null if no code should be generated
   */
  override fun generateCode(cell: JupyterCell): String? {
    val meta: JupyterVariableCellTextMetadata? = cell.variableTextMetadata
    
    // Example: name greeting, value say "hi" gives greeting = "say \"hi\"". A null value gives
    // greeting = "".
    return meta?.let { 
      // A null or blank name yields null, so no assignment is generated for an unnamed cell.
      val variableName = it.variableName.takeIf { name -> !name.isNullOrBlank() } ?: return@let null
      // Escape so the value stays a valid Python string literal
      val variableValue = (it.variableValue ?: "").replace("\\", "\\\\").replace("\"", "\\\"")
      "$variableName = \"$variableValue\""
    }
  }
  
  /**
   * The write before the read is what keeps the popup callback's copy from being null. Without it,
   * accepting the popup would store null metadata.
   */
  override fun showSettingsPopup(
    cell: JupyterCell,
    anchorComponent: Component?,
    anchorPoint: Point?
  ) {
    // Ensure variable settings exist
    val current = cell.variableTextMetadataOrDefault
    cell.variableTextMetadata = current

    // Use stored variable settings from metadata
    val varSettings = cell.variableTextMetadata
    // Shown only as the popup's starting value; a blank name is allowed back and then makes
    // generateCode return null.
    val varName = varSettings?.variableName ?: ""

    // Create field descriptors for the variable name input field
    val fields = listOf(
      JupyterCustomCellsBundle.message("jupyter.custom.cell.text.variable.name.label") to varName
    )

    // Show dynamic popup with field descriptors
    showDynamicTextFieldsPopup(
      fields,
      { values ->
        // Update var settings from popup
        val newVarName = values.getOrNull(0) ?: ""
        // Metadata is read again at accept time, so edits made while the popup was open are kept
        // and only the name is replaced.
        val updatedSettings = cell.variableTextMetadata?.copy(
          variableName = newVarName
        )

        cell.variableTextMetadata = updatedSettings
      },
      anchorComponent,
      anchorPoint
    )
  }
}
