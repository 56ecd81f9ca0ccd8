/*
 * Each context state change makes the service drop suggested files that are already in the
 * workspace context.
 */
package com.intellij.dataspell.impl.toolwindow.suggestion

import kotlinx.coroutines.flow.FlowCollector

internal class ContextFilesCollector(private val service: FilesSuggesterService) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    service.removeFilesAlreadyInContext()
  }
}
