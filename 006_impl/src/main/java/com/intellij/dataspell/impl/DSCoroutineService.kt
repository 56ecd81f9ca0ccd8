package com.intellij.dataspell.impl

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the project's coroutine scope for the data tool window; the scope ends with the project.
 */
@Service(Service.Level.PROJECT)
class DSCoroutineService(val coroutineScope: CoroutineScope)
