// Stand-in for the host IDE's API of package com.intellij.openapi.ide, written from this project's calls.
package com.intellij.openapi.ide

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable

/** The clipboard: keeps what is copied and prints it. */
class CopyPasteManager {
  var contents: Transferable? = null
    private set

  /**
   * Never reaches the system clipboard here, unlike the IDE's.
   */
  fun setContents(content: Transferable) {
    contents = content
    content.transferDataFlavors.firstOrNull { it.isMimeTypeEqual("text/html") }?.let { println("clipboard html: " + content.getTransferData(it)) }
    println("clipboard: " + (if (content.isDataFlavorSupported(DataFlavor.stringFlavor)) content.getTransferData(DataFlavor.stringFlavor) else content))
  }

  companion object {
    private val instance = CopyPasteManager()
    @JvmStatic fun getInstance() = instance
    @JvmStatic fun copyTextToClipboard(text: String) = instance.setContents(StringSelection(text))
  }
}
