/*
 * Declares the one notification id this holder reports to the platform's notification id registry.
 */
package com.intellij.dataspell.jupyter.lsp.statistics

import com.intellij.notification.impl.NotificationIdsHolder

class JupyterLSPIdsHolder: NotificationIdsHolder {

  companion object {
    const val LANGUAGE_SERVER_IS_NOT_INSTALLED = "language.server.is.not.installed"
  }

  override fun getNotificationIds(): List<String> {
    // Any new id constant must also be added to this list.
    return listOf(LANGUAGE_SERVER_IS_NOT_INSTALLED)
  }
}
