/*
 * Serializable form of a table reference, stored as two XML attributes that default to empty
 * strings.
 */
package com.intellij.dataspell.impl.data

import com.intellij.util.xmlb.annotations.Attribute

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class TableState(
  @Attribute
  val objectPath: String = "",
  @Attribute
  val dataSourceUniqueId: String = ""
)
