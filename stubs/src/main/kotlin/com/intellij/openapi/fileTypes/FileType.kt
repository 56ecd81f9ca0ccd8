// Stand-in for the host IDE's API of package com.intellij.openapi.fileTypes, written from this project's calls.
package com.intellij.openapi.fileTypes

import javax.swing.Icon

interface FileType {
  val name: String
  val defaultExtension: String
  val icon: Icon?
}
