// Stand-in for the host IDE's API of package com.intellij.openapi.editor, written from this project's calls.
package com.intellij.openapi.editor

/** An open file's text in memory; save() writes it back to the file. */
interface Document {
  val text: String
  fun save()
}
