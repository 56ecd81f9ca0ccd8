/*
 * Holds one text-document change, made of an optional range and its replacement text, with
 * equality based on both fields. It converts to and from lsp4j TextDocumentContentChangeEvent by
 * copying this package's Range and Position values field by field. It can also report whether the
 * text introduces a "#%%" cell header and how many lines it spans.
 */
package com.intellij.dataspell.jupyter.lsp.client

import org.eclipse.lsp4j.TextDocumentContentChangeEvent

class FileEdit(val range: Range?, val text: String) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as FileEdit

    if (range != other.range) return false
    if (text != other.text) return false

    return true
  }

  fun toLspEdit(): TextDocumentContentChangeEvent {
    return TextDocumentContentChangeEvent(
      range?.let {
        org.eclipse.lsp4j.Range(org.eclipse.lsp4j.Position(it.start.line, it.start.character),
                                org.eclipse.lsp4j.Position(it.end.line, it.end.character))
      },
      text
    )
  }

  fun containsCellHeaderAndCountLines(): Pair<Boolean, Int> {
    var containsCellHeader = text.startsWith("#%%")
    // Starts at 1 because text without newlines still spans one line. So "" gives (false, 1), and
    // "a\n#%%b" gives (true, 2).
    var lineCount = 1
    for (i in text.indices) {
      if (text[i] == '\n') {
        lineCount += 1
        // A header counts only at the very start or right after a newline.
        if (i + 1 < text.length && text.startsWith("#%%", startIndex = i + 1)) {
          containsCellHeader = true
        }
      }
    }
    return Pair(containsCellHeader, lineCount)
  }

  /**
   * Uses the same two fields as equals, so equal edits hash alike.
   */
  override fun hashCode(): Int {
    var result = range?.hashCode() ?: 0
    result = 31 * result + text.hashCode()
    return result
  }

  override fun toString(): String {
    return "FileEdit(range=$range, text='$text')"
  }

  companion object {
    fun fromLspEdit(edit: TextDocumentContentChangeEvent): FileEdit {
      return FileEdit(
        edit.range?.let { Range(Position(it.start.line, it.start.character), Position(it.end.line, it.end.character)) },
        edit.text
      )
    }
  }
}
