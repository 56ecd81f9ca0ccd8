package com.intellij.dataspell.impl.toolwindow.actions

import com.intellij.openapi.components.Service

/**
 * Per-project, in-memory holder of the last attach folder; null until first attach.
 */
@Service(Service.Level.PROJECT)
class DataSpellLastPathService {
    var lastPath: String? = null
}
