/*
 * The JSON shape of a SQL cell's metadata, stored under the "SqlCellData" key. Null fields are
 * left out when serialized, and the keys are written as data_source_name and python_variable_name.
 */
package com.intellij.dataspell.jupyter.customCells.sql.metadata

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder("dataSourceName", "variableName")
data class SqlCellMetadata(
  @JsonProperty("data_source_name") val dataSourceName: String? = null,
  @JsonProperty("python_variable_name") val variableName: String? = null
) {
  companion object {
    const val keySqlCellMetadata = "SqlCellData"
    const val variableName = "df_sql"
  }
}
