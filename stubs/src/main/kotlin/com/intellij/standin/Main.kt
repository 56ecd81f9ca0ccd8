// Stand-in IDE launcher: plays the host IDE's part for this plug-in. It loads plugin.xml, opens a project folder
// and runs one command: actions, open <file>, settings <configurable>, action <id> [file], run <notebook>, target, sync, vfs, sdk.
package com.intellij.standin

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.database.datagrid.TableDataGrid
import com.intellij.icons.PlaceholderIcon
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerSupportProvider
import com.intellij.platform.lsp.impl.LspDocuments
import com.intellij.platform.lsp.impl.LspServerImpl
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import java.awt.Component
import java.awt.Container
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import javax.imageio.ImageIO
import javax.swing.*
import kotlin.system.exitProcess

/** Options that every command takes, then the command's own words. */
class Options(args: List<String>) {
  val inputs = ArrayDeque<String>()
  val registry = linkedMapOf<String, String>()
  val sets = linkedMapOf<String, String>()
  val edits = mutableListOf<String>()
  var complete: String? = null
  var resolve: String? = null
  var doc: String? = null
  var rename: String? = null
  var png: String? = null
  var pageSize = 500
  var select: String? = null
  var repeat = 1
  var table: String? = null
  val opens = mutableListOf<String>()
  var cell: Int? = null
  var run = false
  var interruptAfter: Long? = null
  var press: String? = null
  var undo = false
  val then = mutableListOf<String>()
  val clicks = mutableListOf<String>()
  val words = mutableListOf<String>()

  init {
    val it = args.iterator()
    while (it.hasNext()) {
      when (val a = it.next()) {
        "--input" -> inputs.add(it.next())
        "--registry" -> it.next().split("=", limit = 2).let { (k, v) -> registry[k] = v }
        "--set" -> it.next().split("=", limit = 2).let { (k, v) -> sets[k] = v }
        "--edit" -> edits.add(it.next())
        "--complete" -> complete = it.next()
        "--resolve" -> resolve = it.next()
        "--doc" -> doc = it.next()
        "--rename" -> rename = it.next()
        "--png" -> png = it.next()
        "--page-size" -> pageSize = it.next().toInt()
        "--select" -> select = it.next()
        "--repeat" -> repeat = it.next().toInt()
        "--table" -> table = it.next()
        "--open" -> opens.add(it.next())
        "--cell" -> cell = it.next().toInt()
        "--run" -> run = true
        "--interrupt-after" -> interruptAfter = it.next().toLong()
        "--press" -> press = it.next()
        "--undo" -> undo = true
        "--then" -> then.add(it.next())
        "--click" -> clicks.add(it.next())
        else -> words.add(a)
      }
    }
  }
}

/** The notebook editor: holds the notebook's cells as one document, each cell under a "#%%" header line. */
class NotebookEditor(val file: VirtualFile, project: Project) {
  val notebook = BackedNotebookVirtualFile.takeIfBacked(file)?.notebookOrNull ?: error("not a notebook: $file")
  val editor = EditorImpl(project, file, DocumentImpl(notebook.computeCells().joinToString("\n") { cell ->
    val header = cell.cellTypeProvider.cellHeader
    (if (header.isEmpty()) "#%%" else "#%% $header") + "\n" + cell.source
  }))
  val text: String get() = editor.document.text
  private val loaded = text to notebook.computeCells().map { it.toJson().toString() }
  /** Changed in the editor, or in the model by our code (cell metadata and outputs). */
  var modified = false
    get() = field || loaded != text to notebook.computeCells().map { it.toJson().toString() }

  init {
    FileDocumentManager.getInstance().documents[file] = editor.document
    FileDocumentManager.getInstance().savers[editor.document] = { if (modified && save()) { modified = false; println("file written: ${file.path}") } }
  }

  private fun offset(line: Int, column: Int): Int = text.split("\n").take(line).sumOf { it.length + 1 } + column

  fun replace(range: Range, newText: String) {
    editor.document.replaceString(offset(range.start.line, range.start.character), offset(range.end.line, range.end.character), newText)
    modified = true
  }

  /** Cell index and line within the cell of a line of the text. */
  fun cellLine(line: Int): Pair<Int, Int> {
    var cell = -1
    var start = 0
    text.split("\n").take(line + 1).forEachIndexed { i, l -> if (l.startsWith("#%%")) { cell++; start = i + 1 } }
    return cell to line - start
  }

  /** Writes the cells' texts and types back into the model when the document changed (cells added in the text are new cells) and saves. */
  fun save(): Boolean {
    val intervals = NotebookCellLines.get(editor.document).intervals
    val cells = notebook.cells
    if (intervals.size < cells.size) return false
    // An unchanged document leaves the model as our code changed it (sources it generated included).
    if (text != loaded.first) for (interval in intervals) {
      val type = JupyterCellTypeProvider.providerByHeader(interval.header)
      val source = interval.getContentText(editor.document)
      val cell = cells.getOrNull(interval.ordinal) ?: JupyterCell.create(type.jupyterCellType, source).also { cells.add(it) }
      if (cell.cellTypeProvider.cellHeader != interval.header) cell.cellTypeProvider = type
      cell.source = source
    }
    notebook.save()
    return true
  }
}

class StandInIde(projectDir: Path, val options: Options = Options(emptyList())) {
  val plugin = PluginDescriptor.load()
  val project = Project(projectDir.toAbsolutePath().normalize(), plugin.projectServices, plugin.serviceImplementations)
  val editors = linkedMapOf<VirtualFile, NotebookEditor>()
  /** The data grid shown last (of a .csv file or of a data source's table): actions get its data. */
  var grid: TableDataGrid? = null
  /** The editor that was selected when the grid opened: while it stays selected, the grid has the focus. */
  var editorUnderGrid: com.intellij.openapi.fileEditor.FileEditor? = null
  private val app = ApplicationManager.getApplication()

  init {
    BackedNotebookVirtualFile.forgetModels()
    for ((key, _) in options.registry) require(key in plugin.registryKeys) { "unknown registry key: $key" }
    Registry.values.clear()
    Registry.values.putAll(plugin.registryKeys + options.registry)
    UserInput.answers.clear()
    UserInput.answers.addAll(options.inputs)
    UserInput.baseDir = project.basePath
    FileEditorManager.getInstance(project).notebookOpener = { openNotebook(it) }
  }

  fun actions() {
    if (plugin.actions.isEmpty()) println("no actions registered")
    plugin.actions.forEach { println("${if (it.isGroup) "group" else "action"} ${it.id}: ${it.text ?: ""}") }
  }

  /** Opens a notebook in the notebook editor (also when our code opens one through FileEditorManager). */
  fun openNotebook(file: VirtualFile): NotebookEditor {
    val editor = NotebookEditor(file, project)
    editors[file] = editor
    FileEditorManager.getInstance(project).openEditor(file, JupyterFileEditor(editor.editor, BackedNotebookVirtualFile.takeIfBacked(file)!!))
    LspDocuments.texts[file] = { editor.text }
    println("opened ${file.name}: notebook, language ${editor.notebook.language.id}, ${editor.notebook.computeCells().size} cells")
    editor.notebook.computeCells().forEachIndexed { i, cell -> println("cell $i: ${cell.cellType}: ${cell.source.lineSequence().first()}") }
    return editor
  }

  fun open(path: String): VirtualFile {
    val file = LocalFileSystem.getInstance().findFileByPath(project.basePath.resolve(path).toString()) ?: error("no such file: $path")
    if (file.extension.equals("ipynb", true)) {
      val editor = openNotebook(file)
      options.cell?.let { selectCell(editor, it) }
      // Editor-created listeners are told here by hand, and only for notebooks opened through this
      // method. The platform tells them for every editor it creates, including notebooks opened
      // through FileEditorManager.
      EditorFactoryListener.EP_NAME.getExtensionList().forEach { it.editorCreated(EditorFactoryEvent(editor.editor)) }
      notebookOpened(editor)
    } else if (file.extension.equals("csv", true) || file.extension.equals("tsv", true)) openGrid(file)
    else println("opened ${file.name}")
    FileEditorManager.getInstance(project).openFiles.addIfAbsent(file)
    LspServerManager.getInstance(project).fileOpened(file)
    app.waitForBackgroundWork()
    return file
  }

  fun serversFor(file: VirtualFile): List<LspServerImpl> = LspServerManager.getInstance(project).servers.filter { it.isRunning && file in it.openedFiles }

  /** Edits the open file's text (LINE:COL[-LINE:COL]:TEXT, "\n" for a new line) and tells the running servers. */
  fun edit(file: VirtualFile, spec: String) {
    val m = Regex("(\\d+):(\\d+)(?:-(\\d+):(\\d+))?:(.*)", RegexOption.DOT_MATCHES_ALL).matchEntire(spec) ?: error("bad edit: $spec")
    val (l1, c1, l2, c2, raw) = m.destructured
    val range = Range(Position(l1.toInt(), c1.toInt()), Position((l2.ifEmpty { l1 }).toInt(), (c2.ifEmpty { c1 }).toInt()))
    val text = raw.replace("\\n", "\n")
    val servers = serversFor(file)
    val counts = servers.map { it.publishedCount(file.url) }
    editors.getValue(file).replace(range, text)
    servers.forEach { it.documentChanged(file, range, text) }
    servers.zip(counts).forEach { (s, c) -> s.waitForDiagnostics(file.url, c) }
  }

  fun printDiagnostics(file: VirtualFile) {
    val editor = editors[file]
    for (server in serversFor(file)) {
      for (d in server.diagnostics[file.url].orEmpty()) {
        val line = d.range.start.line
        val where = editor?.cellLine(line)?.let { (c, l) -> "cell $c line $l" } ?: "line $line"
        val code = d.code?.let { if (it.isLeft) it.left else it.right.toString() }
        println("diagnostic: $where col ${d.range.start.character}: ${if (code == null || d.message.startsWith(code)) d.message else "$code ${d.message}"} [${d.source ?: ""}]")
      }
    }
  }

  fun openCommand(path: String) {
    val file = open(path)
    val servers = serversFor(file)
    if (servers.isEmpty()) println("no language server for ${file.name}")
    for (server in servers) {
      val provider = LspServerSupportProvider.EP_NAME.getExtensionList().first { it.javaClass == server.providerClass }
      provider.createLspServerWidgetItem(server, file)?.let { println("language server widget: ${it.getWidgetActionText()}") }
      if (!server.waitForDiagnostics(file.url, 0)) println("no diagnostics from ${server.descriptor.presentableName}")
    }
    options.edits.forEach { edit(file, it) }
    printDiagnostics(file)
    options.complete?.let { spec ->
      val (line, col) = spec.split(":").map { it.toInt() }
      for (server in servers) server.completion(file, line, col).forEach { println("completion: ${it.label}") }
    }
    editors[file]?.let { pythonPsi(it) }
    editors[file]?.let { editor ->
      actionContext(file) // the IDE's data (project, file, editor) that the view's buttons get from DataManager
      if (options.run) runCellsAbove(editor)
      val view = notebookView(editor)
      fillCellInput(view)
      if (options.run) runCells(editor)
      val before = FileEditorManager.getInstance(project).selectedEditor
      options.then.forEach { clickButton(it, view) || error("no button '$it'") }
      FileEditorManager.getInstance(project).selectedEditor?.takeIf { it !== before }?.let { printEditor(it) }
      printTree(view, "")
    }
    options.png?.let { png -> paint(editors[file]?.let { notebookView(it) } ?: JTextArea(file.contentsToString()), png) }
  }

  fun createConfigurable(name: String): Pair<Configurable, List<String>> {
    val beans = ExtensionsArea.beans("com.intellij.projectConfigurable")
    fun make(attrs: Map<String, String>): Configurable {
      // Only the bean's instance attribute is read. The platform can also build a project
      // configurable from a provider attribute (a ConfigurableProvider), which this code does not
      // handle.
      val cls = Class.forName(attrs.getValue("instance"))
      val ctor = cls.constructors.first()
      return (if (ctor.parameterCount == 1) ctor.newInstance(project) else ctor.newInstance()) as Configurable
    }
    val bean = beans.firstOrNull { b -> name == b.attributes["id"] || b.attributes["instance"].let { it == name || it?.substringAfterLast('.') == name } }
      ?: beans.firstOrNull { make(it.attributes).getDisplayName() == name } ?: error("no configurable $name")
    val path = mutableListOf<String>()
    var parent = bean.attributes["parentId"]
    while (parent != null) {
      val p = beans.firstOrNull { it.attributes["id"] == parent }
      // A parent id with no bean is shown as that id with its first letter made upper case. So
      // "tools" reads "Tools", as in the platform, but "language" reads "Language", where the
      // platform's settings tree shows "Languages & Frameworks".
      path.add(0, p?.let { make(it.attributes).getDisplayName() } ?: parent.replaceFirstChar { it.uppercase() })
      parent = p?.attributes?.get("parentId")
    }
    return make(bean.attributes) to path
  }

  fun settingsCommand(name: String) {
    val (configurable, path) = createConfigurable(name)
    val component = configurable.createComponent() ?: error("no page")
    app.waitForBackgroundWork()
    println("page: ${(path + configurable.getDisplayName()).joinToString(" > ")} (help: ${configurable.getHelpTopic()})")
    for ((label, value) in options.sets) SwingUtilities.invokeAndWait { setControl(component, label, value) }
    app.waitForBackgroundWork()
    if (configurable.isModified()) configurable.apply()
    app.waitForBackgroundWork()
    printTree(component, "")
    println("state: " + jacksonObjectMapper().writeValueAsString(project.loadedStates()))
    options.png?.let { paint(component, it) }
  }

  private fun labelOf(row: Container): String? = (row.components.firstOrNull() as? JLabel)?.text?.trim()?.removeSuffix(":")

  internal fun setControl(root: Container, label: String, value: String) {
    val all = generateSequence(listOf<Component>(root)) { level -> level.flatMap { (it as? Container)?.components?.toList().orEmpty() }.ifEmpty { null } }.flatten()
    all.filterIsInstance<JCheckBox>().firstOrNull { it.text == label }?.let { it.isSelected = value.toBoolean(); return }
    val rows = generateSequence(listOf<Component>(root)) { level -> level.flatMap { (it as? Container)?.components?.toList().orEmpty() }.ifEmpty { null } }
      .flatten().filterIsInstance<JPanel>().filter { labelOf(it).equals(label, ignoreCase = true) }.toList()
    val controls = rows.flatMap { it.components.toList() }
    controls.filterIsInstance<JRadioButton>().firstOrNull { it.text == value }?.let { it.isSelected = true; return }
    controls.map { (it as? com.intellij.openapi.ui.TextFieldWithBrowseButton)?.textField ?: it }.filterIsInstance<JTextField>().firstOrNull()?.let { it.text = value; return }
    controls.filterIsInstance<JComboBox<*>>().firstOrNull()?.let { combo ->
      val item = (0 until combo.itemCount).map { combo.getItemAt(it) }.firstOrNull { it.toString() == value } ?: error("no item $value in $label")
      combo.selectedItem = item
      return
    }
    error("no control '$label' with '$value'")
  }

  fun printTree(c: Component, indent: String) {
    if (!c.isVisible) return
    val line = when (c) {
      is JRadioButton -> "(${if (c.isSelected) "x" else " "}) ${c.text}"
      is JCheckBox -> "[${if (c.isSelected) "x" else " "}] ${c.text}"
      is JTextField -> "[${c.text}]" + if (c.isEnabled) "" else " (disabled)"
      is JComboBox<*> -> "[${c.selectedItem} v]"
      is JEditorPane -> c.text.replace(Regex("(?s)<head>.*</head>"), "").replace(Regex("<a href=['\"]?([^'\" >]*)['\"]?>"), "[$1] ").replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
      is AbstractButton -> c.text?.takeIf { it.isNotEmpty() }?.let { "[$it]" }
      is JLabel -> listOfNotNull((c.icon as? PlaceholderIcon)?.let { "<${it.name}>" }, c.text?.ifEmpty { null }).joinToString(" ")
      is JComponent -> (c.border as? javax.swing.border.TitledBorder)?.title?.let { "== $it ==" }
      else -> null
    }
    if (!line.isNullOrEmpty()) println("$indent$line")
    if (c is Container && c !is JComboBox<*>) c.components.forEach { printTree(it, if (line.isNullOrEmpty()) indent else "$indent  ") }
  }

  fun paint(c: JComponent, png: String) {
    c.size = c.preferredSize
    fun layout(x: Component) { if (x is Container) { x.doLayout(); x.components.forEach { layout(it) } } }
    layout(c)
    val image = BufferedImage(maxOf(c.width, 1), maxOf(c.height, 1), BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, image.width, image.height); c.printAll(this); dispose() }
    ImageIO.write(image, "png", File(png))
    println("file written: $png")
  }

  /** Saves documents and state and stops the servers. */
  fun exit() {
    closeProject()
    for ((file, editor) in editors) if (editor.modified) {
      if (editor.save()) println("file written: ${file.path}") else println("error: cells of ${file.name} no longer match its text; not saved")
    }
    LspServerManager.getInstance(project).servers.forEach { it.stop() }
    JupyterExecutionManager.shutdownAll()
    project.save().forEach { println("file written: $it") }
    project.dispose()
  }

  fun run() {
    val words = options.words
    startProject()
    when (words.getOrNull(1)) {
      "actions" -> actions()
      "open" -> openCommand(words[2])
      "settings" -> settingsCommand(words[2])
      "action" -> actionCommand(words[2], words.getOrNull(3))
      "run" -> runCommand(words[2])
      "drop" -> dropCommand(words[2], words[3])
      "convert" -> convertCommand(words[2], words[3])
      "toolwindow" -> toolWindowCommand(words[2])
      "call" -> callCommand(words[2], words[3], words.drop(4))
      "export" -> exportCommand(words[2])
      "dataWrangler" -> dataWranglerCommand(words[2])
      "target" -> targetCommand(words.drop(2))
      "sync" -> printRemoteTree()
      "vfs" -> vfsCommand(words[2], words[3], words.getOrNull(4))
      "sdk" -> sdkCommand(words.drop(2))
      else -> error("usage: <project-dir> actions | open <file> | settings <configurable> | action <id> [file] | run <notebook> [--cell N] | " +
                    "target new|duplicate|run ... | sync | vfs write|rename|move|copy|delete <path> [arg] | sdk [use <name> | add <name> <target>] | export <notebook> | dataWrangler <notebook> | toolwindow <id> | call <service> <method> [args]")
    }
  }

  companion object {
    @JvmStatic fun main(args: Array<String>) {
      System.setProperty("java.awt.headless", "true")
      val options = Options(args.toList())
      val code = try {
        val ide = StandInIde(Paths.get(options.words.firstOrNull() ?: error("usage: <project-dir> <command> [args]")), options)
        try { ide.run() } finally { ide.exit() }
        0
      } catch (e: Exception) {
        println("error: ${e.message}")
        1
      }
      exitProcess(code)
    }
  }
}
