/*
 * Keeps two documents for a script split into cells: the text as edited, and a processed copy with
 * the same line count in which every line whose type is not preserved is blanked. It also keeps a
 * list with one type per line. A line starting with "#%%" is a cell header, and every other line's
 * type follows from the line above it, so changing a header can retype the lines below it. edit
 * applies a change to the original text and returns the matching change for the processed copy.
 * That change is a full replacement when the file is not incremental or the edit has no range, and
 * a ranged edit otherwise.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.openapi.editor.impl.DocumentImpl

@Suppress("UnstableApiUsage")
class JupyterLspFile(private val incremental: Boolean, initialText: String) {

  private val doc: DocumentImpl = DocumentImpl("", true)
  /**
   * Holds one entry per line of doc. The init block replaces this placeholder before any caller
   * can read it.
   */
  private var lineTypes: List<LineType> = listOf(LineType.OTHER)
  private val processed: DocumentImpl = DocumentImpl("", true)

  /**
   * When set, each incremental edit is checked against a full recomputation in debugAssert.
   */
  private var debug = false

  init {
    // Runs the full-replacement path so that doc, processed and lineTypes start in sync.
    edit(FileEdit(null, initialText))
  }

  val text: String
    get() = doc.text
  val processedText: String
    get() = processed.text

  fun isLinePreserved(line: Int): Boolean {
    return lineTypes.getOrNull(line)?.isPreserved() ?: false
  }

  /**
   * Both ends of the range are inclusive.
   */
  fun isRangePreserved(x: com.intellij.util.Range<Int>): Boolean {
    for (i in x.from..x.to) {
      if (!isLinePreserved(i)) {
        return false
      }
    }
    return true
  }

  fun edit(edit: FileEdit): FileEdit {
    val range = edit.range
    if (!incremental || range == null) {
      editDoc(doc, edit)
      val transformed = transformCells(doc.text, setOf(""))
      processed.setText(transformed.first)
      lineTypes = transformed.second
      return FileEdit(null, transformed.first)
    }
    // lineCount is used as the number of lines in the inserted text: index lineCount - 1 is its
    // last line.
    val (containsHeaders, lineCount) = edit.containsCellHeaderAndCountLines()
    if (containsHeaders || docContainsCellHeader(range.start.line, range.end.line) || editInsertsPartialHeader(edit)) {
      // Cell structure may change: re-classify the edited lines and the following lines until their types stabilize
      val head = getLineUntilChar(doc, range.start.line, range.start.character)
      val tail = getLineFromChar(doc, range.end.line, range.end.character)
      // The range is in processed coordinates and spans whole lines. A preserved line has the same
      // text in both documents, so end.character + tail.length is the end of the old last line.
      var editRange = Range(Position(range.start.line, 0), Position(range.end.line, range.end.character + tail.length))
      // A line that is not preserved is empty in processed, so its end is column 0.
      if (!(lineTypes.getOrNull(range.end.line)?.isPreserved() ?: false)) {
        editRange = Range(editRange.start, Position(editRange.end.line, 0))
      }
      val newLineTypes = ArrayList<LineType>()
      newLineTypes.addAll(lineTypes.subList(0, range.start.line))
      val builder = StringBuilder()
      var lastLineType = lineTypes.getOrNull(range.start.line - 1) ?: LineType.OTHER
      edit.text.lineSequence().withIndex().forEach { (index, l) ->
        var line = l
        if (index == 0) {
          line = head.toString() + line
        }
        if (index == lineCount - 1) {
          line += tail
        }
        val lineType = lineTypeFromHeader(lastLineType, line, setOf(""))
        newLineTypes.add(lineType)
        lastLineType = lineType
        if (index > 0) {
          builder.append("\n")
        }
        if (lineType.isPreserved()) {
          builder.append(line)
        }
      }
      // Propagates the change to the following lines and stops at a header or at the first line
      // whose recomputed type equals its old type. For example, turning a header into plain text
      // can flip the lines below it until the next header.
      var idx = range.end.line + 1
      while (idx < lineTypes.size) {
        val lineType = lineTypes[idx]
        if (lineType.isHeader()) {
          break
        }
        val newLineType = lastLineType.next()
        if (newLineType == lineType) {
          break
        }
        builder.append("\n")
        // Reads doc and processed with pre-edit line numbers, which is why both documents are
        // edited only after this loop.
        val line = getLineFromChar(doc, idx, 0)
        if (newLineType.isPreserved()) {
          builder.append(line)
        }
        lastLineType = newLineType
        newLineTypes.add(newLineType)
        idx += 1
        val processedLine = getLineFromChar(processed, idx - 1, 0)
        // Widens the processed range by one whole line for each retyped line.
        editRange = Range(editRange.start, Position(editRange.end.line + 1, processedLine.length))
      }
      newLineTypes.addAll(lineTypes.subList(idx, lineTypes.size))
      lineTypes = newLineTypes
      editDoc(doc, edit)
      val processedEdit = FileEdit(editRange, builder.toString())
      editDoc(processed, processedEdit)
      debugAssert()
      return processedEdit
    } else {
      // No header is involved, so every new line takes the type of the start line.
      val lineType = lineTypes.getOrNull(range.start.line) ?: LineType.OTHER
      val processedEdit = if (lineType.isPreserved()) {
        edit
      } else {
        // Hidden lines are replaced by the same number of empty lines
        val editRange = Range(Position(range.start.line, 0), Position(range.end.line, 0))
        FileEdit(editRange, "\n".repeat(lineCount - 1))
      }
      editDoc(doc, edit)
      editDoc(processed, processedEdit)
      lineTypes = lineTypes.subList(0, range.start.line) + List(lineCount) { lineType } + lineTypes.subList(
        range.end.line + 1, lineTypes.size)
      debugAssert()
      return processedEdit
    }
  }

  private fun debugAssert() {
    if (debug) {
      val transform = transformCells(doc.text, setOf(""))
      // The incremental result must equal the processed text and line types rebuilt from scratch.
      assert(transform.first == processed.text)
      assert(lineTypes == transform.second)
    }
  }

  private fun editDoc(doc: DocumentImpl, edit: FileEdit) {
    val range = edit.range
    if (range == null) {
      doc.setText(edit.text)
    } else {
      // Converts a line and column into absolute offsets in the given document.
      val start = doc.getLineStartOffset(range.start.line) + range.start.character
      val end = doc.getLineStartOffset(range.end.line) + range.end.character
      doc.replaceString(start, end, edit.text)
    }
  }

  private fun getLineUntilChar(doc: DocumentImpl, line: Int, i: Int): CharSequence {
    if (line < 0 || line > doc.lineCount) {
      throw IllegalArgumentException("line $line out of bounds")
    }
    val start = doc.getLineStartOffset(line)
    return doc.immutableCharSequence.subSequence(start, start + i)
  }

  private fun getLineFromChar(doc: DocumentImpl, line: Int, i: Int): CharSequence {
    if (line < 0 || line > doc.lineCount) {
      throw IllegalArgumentException("line $line out of bounds")
    }
    val start = doc.getLineStartOffset(line) + i
    // The end offset excludes the line separator.
    val end = doc.getLineEndOffset(line)
    return doc.immutableCharSequence.subSequence(start, end)
  }

  private fun docContainsCellHeader(fromLine: Int, toLine: Int): Boolean {
    // toLine is inclusive.
    return lineTypes.subList(fromLine, toLine + 1).any { it.isHeader() }
  }

  /**
   * Detects edits that complete "#%%" from pieces on either side, e.g. head "#" plus inserted
   * "%%", deleting text between "#%" and a following "%", deleting text before "#%%" on its line,
   * or a multi-line insert whose last line joins the tail into "#%%".
   */
  private fun editInsertsPartialHeader(edit: FileEdit): Boolean {
    val range = edit.range ?: throw IllegalArgumentException("range should not be null")
    val head = getLineUntilChar(doc, range.start.line, range.start.character).toString()
    val tail = getLineFromChar(doc, range.end.line, range.end.character)
    // For example, inserting "y\n#" before a tail of "%% a" produces the line "#%% a".
    if (edit.text.contains('\n') && (edit.text.substringAfterLast('\n') + tail).startsWith("#%%")) return true
    // The remaining checks all require head to be "", "#" or "#%".
    if (head.length >= 3) return false
    if (head == "#" && edit.text.startsWith("%%")) return true
    if (head == "#%" && edit.text.startsWith("%")) return true
    if (head == "" && edit.text == "" && tail.startsWith("#%%")) return true
    if (head == "#" && edit.text == "" && tail.startsWith("%%")) return true
    if (head == "#%" && edit.text == "" && tail.startsWith("%")) return true
    if (head == "#" && edit.text == "%" && tail.startsWith("%")) return true
    if (head == "" && range.start.character == 0 && edit.text == "#" && tail.startsWith("%%")) return true
    if (head == "" && range.start.character == 0 && edit.text == "#%" && tail.startsWith("%")) return true
    return false
  }

  private fun transformCells(inputText: String, preservedHeaders: Set<String>): Pair<String, List<LineType>> {
    // The lines are joined back with "\n", so the processed text has exactly one output line for
    // each input line.
    val lines = inputText.lines()

    val outputLines = ArrayList<String>()
    val lineTypes = ArrayList<LineType>()
    var lastLineType = LineType.OTHER
    for (line in lines) {
      val lineType = lineTypeFromHeader(lastLineType, line, preservedHeaders)
      lastLineType = lineType
      lineTypes.add(lineType)
      if (lineType.isPreserved()) {
        outputLines.add(line)
      } else {
        outputLines.add("")
      }
    }

    return Pair(outputLines.joinToString("\n"), lineTypes)
  }

  private fun lineTypeFromHeader(lastLineType: LineType, line: String, preservedHeaders: Set<String>): LineType {
    return when (extractHeader(line)) {
      // A line without a header takes its type from the previous line. A header whose text is in
      // preservedHeaders becomes CODE_HEADER, and any other header becomes HEADER.
      null -> if (lastLineType.isNextPreserved()) LineType.CODE else LineType.OTHER
      in preservedHeaders -> LineType.CODE_HEADER
      else -> LineType.HEADER
    }
  }

  private fun extractHeader(line: String): String? {
    if (line.length < 3) return null
    if (line.startsWith("#%%")) {
      // For example, "#%% md" gives "md", and a bare "#%%" gives an empty header after trimming.
      return line.substring(3).trim()
    }
    return null
  }
}
