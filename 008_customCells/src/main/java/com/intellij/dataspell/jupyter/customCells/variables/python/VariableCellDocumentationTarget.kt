/*
 * Builds quick-documentation HTML for a variable-cell element: a definition block with the name,
 * then an optional type and an optional shortened value, followed by a grayed note. The type and
 * the value are XML-escaped before being appended.
 */
package com.intellij.dataspell.jupyter.customCells.variables.python

import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellTypeProvider
import com.intellij.model.Pointer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyQualifiedNameOwner
import com.jetbrains.python.psi.types.PyClassType

/** Provides the quick-documentation popup content for a [VariableCellLightElement]. */
class VariableCellDocumentationTarget(private val element: VariableCellLightElement) : DocumentationTarget {
  /**
   * A hard pointer holds this target itself, and with it the element.
   */
  override fun createPointer(): Pointer<out DocumentationTarget> = Pointer.hardPointer(this)

  override fun computePresentation(): TargetPresentation = TargetPresentation.builder(element.getName()).presentation()

  override fun computeDocumentation(): DocumentationResult {
    val varName = element.getName()
    val varType = element.type
    // Value text is only read when the cell's provider is a JupyterVariableCellTypeProvider.
    // Otherwise it stays null and the " = value" part is left out.
    val varValue = (element.cell.cellTypeProvider as? JupyterVariableCellTypeProvider)?.valueText(element.cell)

    val definitionHtml = buildString {
      append("<div class='definition'><pre>")
      append(varName)
      varType?.let { type ->
        val pyClass: PyClass? = (type as? PyClassType)?.pyClass
        // The type's own name is preferred; the class's qualified name is the fallback. Example: a
        // nameless class type whose class is "pkg.Model" renders as "x: pkg.Model". If both are
        // null, no type part is written.
        val typePresentableName = type.name ?: (pyClass as? PyQualifiedNameOwner)?.qualifiedName
        typePresentableName?.let {
          append(": ")
          append(StringUtil.escapeXmlEntities(it))
        }
      }
      if (!varValue.isNullOrBlank()) {
        // Values are capped at 200 characters here. Example: a name "n", type "int" and value " 5
        // " give "n: int = 5" inside the pre block.
        val shortValue = StringUtil.shortenTextWithEllipsis(varValue.trim(), 200, 0)
        append(" = ")
        append(StringUtil.escapeXmlEntities(shortValue))
      }
      append("</pre></div>")
      append("<div class='content'>")
      append("<span class='grayed'>")
      append("Defined in a Jupyter Variable cell")
      append("</span>")
      append("</div>")
    }
    return DocumentationResult.documentation(definitionHtml)
  }
}
