/*
 * Jackson-mapped variable name and value of a variable cell, kept in cell metadata under KEY.
 */
package com.intellij.dataspell.jupyter.customCells.variable.text.metadata

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import org.jetbrains.annotations.Nls

/**
 * Null fields are left out of the JSON, but the defaults are empty strings, so a default instance
 * still writes both keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
internal data class JupyterVariableCellTextMetadata(
    @JsonProperty("python_variable_name") @Nls val variableName: String? = "",
    @JsonProperty("python_variable_value") val variableValue: String? = "",
) {
    companion object {
        const val KEY = "text"
    }
}
