/*
 * Holds a checkbox cell's Python variable name and boolean value for Jackson; null fields are left
 * out of the JSON and properties are written in alphabetical order.
 */
package com.intellij.dataspell.jupyter.customCells.variable.checkbox.metadata

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import org.jetbrains.annotations.Nls

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
data class JupyterVariableCellCheckboxMetadata(
  @JsonProperty("python_variable_name") @Nls val variableName: String? = "",
  @JsonProperty("python_variable_value") val variableValue: Boolean = true,
) {
  companion object {
    /**
     * Key under which this object's JSON is stored in a cell's metadata.
     */
    const val KEY = "checkbox"
  }
}
