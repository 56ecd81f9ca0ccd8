// Stand-in for the host IDE's API of package com.intellij.util.ui, written from this project's calls.
package com.intellij.util.ui

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/** Text offered as HTML and as plain text. */
class TextTransferable(val htmlContent: String, val plainContent: String) : Transferable {
  private val html = DataFlavor("text/html;class=java.lang.String")

  override fun getTransferDataFlavors() = arrayOf(html, DataFlavor.stringFlavor)
  override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
  override fun getTransferData(flavor: DataFlavor): Any = when (flavor) {
    html -> htmlContent
    DataFlavor.stringFlavor -> plainContent
    else -> throw UnsupportedFlavorException(flavor)
  }
}
