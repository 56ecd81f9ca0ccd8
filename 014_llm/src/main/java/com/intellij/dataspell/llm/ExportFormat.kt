/*
 * Pairs an export format's identifier with a human-readable title.
 */
package com.intellij.dataspell.llm

data class ExportFormat(val id: String, val title: String)
