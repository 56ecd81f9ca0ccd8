/*
 * Holds a dropdown cell's state as JSON via Jackson, with snake_case keys written in alphabetical
 * order. All defaults give an empty name and no values or options in single-select mode.
 */
package com.intellij.dataspell.jupyter.customCells.variables.dropdown

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import org.jetbrains.annotations.Nls

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
data class JupyterVariableCellDropdownMetadata(
  @JsonProperty("python_variable_name") @Nls val variableName: String = "",
  @JsonProperty("python_variable_value") val variableValue: List<String> = emptyList(),
  @JsonProperty("options") val options: List<String> = emptyList(),
  @JsonProperty("multi_select") val multiSelect: Boolean = false
)
