// Stand-in for the host IDE's API of package com.intellij.openapi.fileTypes, written from this project's calls.
package com.intellij.openapi.fileTypes

import javax.swing.Icon

interface FileType {
  fun getName(): String
  fun getDisplayName(): String
  fun getDescription(): String
  fun getDefaultExtension(): String
  fun getIcon(): Icon?
  fun isBinary(): Boolean
  fun isReadOnly(): Boolean
}
