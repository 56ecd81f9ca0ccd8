/*
 * Holds the name and value of a text variable cell as they are stored in the notebook cell's JSON
 * metadata.
 */
package com.intellij.dataspell.jupyter.customCells.variables.text

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import org.jetbrains.annotations.Nls

/**
 * Keys are written alphabetically, and since both fields are non-null, NON_NULL never drops either
 * one.
 */
@JsonPropertyOrder(alphabetic = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class JupyterVariableCellTextMetadata(
  @JsonProperty("python_variable_name") @Nls val variableName: String = "",
  @JsonProperty("python_variable_value") val variableValue: String = "",
)
