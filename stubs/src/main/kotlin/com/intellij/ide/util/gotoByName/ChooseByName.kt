// Stand-in for the host IDE's API of package com.intellij.ide.util.gotoByName, written from this project's calls.
package com.intellij.ide.util.gotoByName

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import java.nio.file.Files

class FileTypeRef private constructor(val fileType: FileType) {
  companion object {
    @JvmStatic fun forFileType(fileType: FileType) = FileTypeRef(fileType)
  }
}

/** "Go to file": the project's files (outside .idea), those of the filter's file types only if one is set. */
open class GotoFileModel(val project: Project) {
  private var filter: List<FileTypeRef> = emptyList()

  open fun getPromptText(): String = "Enter file name"
  fun setFilterItems(items: List<FileTypeRef>) { filter = items }

  /** The files' paths relative to the project folder, sorted. */
  fun names(): List<String> = Files.walk(project.basePath).use { paths ->
    paths.filter { Files.isRegularFile(it) && !project.basePath.relativize(it).startsWith(".idea") }
      .filter { p -> filter.isEmpty() || filter.any { p.fileName.toString().endsWith(".${it.fileType.getDefaultExtension()}", true) } }
      .map { project.basePath.relativize(it).toString() }.sorted().toList()
  }
}
