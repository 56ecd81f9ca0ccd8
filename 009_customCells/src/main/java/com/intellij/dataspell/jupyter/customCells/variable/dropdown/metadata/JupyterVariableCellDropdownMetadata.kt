/*
 * Holds a dropdown variable cell's settings as stored in cell metadata under the dropdown key: the
 * variable name, the selected values, the available options and whether more than one may be
 * selected.
 */
package com.intellij.dataspell.jupyter.customCells.variable.dropdown.metadata

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import org.jetbrains.annotations.Nls

/**
 * Null fields are left out when serialized, and properties are written in alphabetical order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
internal data class JupyterVariableCellDropdownMetadata(
  @Nls
  @JsonProperty("python_variable_name")
  val variableName: String? = "",
  @JsonProperty("python_variable_value")
  val variableValue: List<String>? = emptyList(),
  @JsonProperty("options")
  val options: List<String> = emptyList(),
  @JsonProperty("multi_select")
  val multiSelect: Boolean = false
){
  companion object{
    const val KEY = "dropdown"
  }
}
