package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.openapi.diagnostic.fileLogger

/**
 * Logger scoped to this file.
 */
private val LOG = fileLogger()
