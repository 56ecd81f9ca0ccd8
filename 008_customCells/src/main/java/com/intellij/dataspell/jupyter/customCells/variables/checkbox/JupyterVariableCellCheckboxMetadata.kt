/*
 * Holds a checkbox cell's state for Jackson, stored under the "python_variable_*" keys, written
 * alphabetically and with null fields omitted.
 */
package com.intellij.dataspell.jupyter.customCells.variables.checkbox

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import org.jetbrains.annotations.Nls

/**
 * The defaults describe an unnamed, checked checkbox, and the provider uses them as its
 * defaultMetadata.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
data class JupyterVariableCellCheckboxMetadata(
  @Nls
  @JsonProperty("python_variable_name")
  val variableName: String = "",
  @JsonProperty("python_variable_value")
  val variableValue: Boolean = true
)
