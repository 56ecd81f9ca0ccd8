// Stand-in for the host IDE's API of package com.intellij.openapi.ui (ComboBox, UiUtils), written from this project's calls.
package com.intellij.openapi.ui

import com.intellij.openapi.util.text.NaturalComparator
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComboBox
import javax.swing.text.JTextComponent

open class ComboBox<T>(items: Array<T>) : JComboBox<T>(items)

object UiUtils {
  @JvmStatic fun naturalSorted(files: List<VirtualFile>): List<VirtualFile> = files.sortedWith(compareBy(NaturalComparator.INSTANCE) { it.name })
  @JvmStatic fun setEmptyState(field: JTextComponent, text: String) { field.toolTipText = text }
}
