/*
 * Holds a number cell's stored settings as JSON with fixed snake_case keys in alphabetical order,
 * leaving out null fields. The defaults are an empty name, a value of 0.0 and a step of 1.0.
 */
package com.intellij.dataspell.jupyter.customCells.variables.number

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import org.jetbrains.annotations.Nls

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
data class JupyterVariableCellNumberMetadata(
  @JsonProperty("python_variable_name") @Nls
  val variableName: String = "",

  @JsonProperty("python_variable_value")
  val variableValue: Number = 0.0,

  @JsonProperty("increment_value")
  val incrementValue: Double = 1.0
)
