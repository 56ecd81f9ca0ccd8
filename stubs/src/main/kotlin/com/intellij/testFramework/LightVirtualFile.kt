// Stand-in for the host IDE's API of package com.intellij.testFramework, written from this project's calls.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

/** A file that lives only in memory: a name, a type and a text. */
open class LightVirtualFile(name: String, private val fileType: FileType, private val content: CharSequence) : VirtualFile(Paths.get(name)) {
  private var fileName = name
  override fun getFileType(): FileType = fileType
  override fun getName(): String = fileName
  override fun getPath(): String = "/light/$fileName"
  override fun isDirectory(): Boolean = false
  override fun contentsToByteArray(): ByteArray = content.toString().toByteArray()

  open fun rename(requestor: Any?, newName: String) { fileName = newName }
  /**
   * This is always false here, while IntelliJ's LightVirtualFile is writable unless
   * setWritable(false) is called.
   */
  open fun isWritable(): Boolean = false
}
