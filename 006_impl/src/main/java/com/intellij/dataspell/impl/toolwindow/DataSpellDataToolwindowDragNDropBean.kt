/*
 * Wraps a list of files for drag and drop, returning that same list as the file flavor.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.ide.dnd.FileFlavorProvider
import java.io.File

class DataSpellDataToolwindowDragNDropBean(val files: List<File>) : FileFlavorProvider {
  override fun asFileList(): List<File> = files
}
