/*
 * Holds a number variable cell's settings: variable name, current value and step size, stored as
 * JSON under the cell metadata key "number".
 */
package com.intellij.dataspell.jupyter.customCells.variable.number.metadata

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import org.jetbrains.annotations.Nls

/**
 * Null fields are left out and properties are written in alphabetical order when serialized.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
data class JupyterVariableCellNumberMetadata(
  @JsonProperty("python_variable_name") @Nls val variableName: String? = "",
  @JsonProperty("python_variable_value") val variableValue: Number? = 0.0,
  @JsonProperty("increment_value") val incrementValue: Double = 1.0,
) {
  companion object {
    const val KEY: String = "number"
  }
}
