// Stand-in for the host IDE's API of package com.intellij.platform.lsp.api.lsWidget, written from this project's calls.
package com.intellij.platform.lsp.api.lsWidget

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import javax.swing.Icon

open class LspServerWidgetItem(
  val lspServer: LspServer,
  currentFile: VirtualFile?,
  serverIcon: Icon,
  settingsPageClass: Class<out Configurable>?,
) {
  /**
   * The icon and settings page are ignored here; the IDE shows them in the widget.
   */
  open fun getWidgetActionText(): String = lspServer.descriptor.presentableName
}
