// Stand-in for the host IDE's API of package com.intellij.openapi.ide, written from this project's calls.
package com.intellij.openapi.ide

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/** The clipboard: it keeps the contents and prints each flavor. */
class CopyPasteManager {
  var contents: Transferable? = null
    private set

  fun setContents(content: Transferable) {
    contents = content
    for (flavor in content.transferDataFlavors) println("clipboard ${if (flavor == DataFlavor.stringFlavor) "text/plain" else flavor.mimeType.substringBefore(';')}:\n${content.getTransferData(flavor)}")
  }

  companion object {
    private val instance = CopyPasteManager()
    @JvmStatic fun getInstance() = instance
  }
}
