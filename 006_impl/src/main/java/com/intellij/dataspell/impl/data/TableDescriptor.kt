/*
 * Identifies a workspace table by its object path and its data source's unique id.
 */
package com.intellij.dataspell.impl.data

import com.intellij.database.util.ObjectPath

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class TableDescriptor(
  val objectPath: ObjectPath,
  val dataSourceUniqueId: String
) : Descriptor
