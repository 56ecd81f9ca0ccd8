package com.intellij.dataspell.impl.llm.facade

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger

/**
 * Logger scoped to this file.
 */
private val LOG: Logger = fileLogger()
