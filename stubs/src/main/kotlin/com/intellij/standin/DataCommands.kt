// Stand-in IDE launcher: the `toolwindow <id>` and `call <service interface> <method> [args]` commands.
package com.intellij.standin

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.dataSource.DatabaseDriverManager
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.datagrid.TableDataGrid
import com.intellij.database.model.DasDataSource
import com.intellij.database.model.ModelFun
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.util.DasUtil
import com.intellij.database.util.QNameUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.SnapshotDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.tree.TreeUtil
import java.awt.Component
import java.awt.Container
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.SwingUtilities
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking

/** Lets the services' coroutines and the event queue run until nothing is left to do (three quiet looks in a row). */
fun StandInIde.settle() {
  var quiet = 0
  val end = System.currentTimeMillis() + 30_000
  while (quiet < 3 && System.currentTimeMillis() < end) {
    ApplicationManager.getApplication().waitForBackgroundWork()
    SwingUtilities.invokeAndWait { }
    Thread.sleep(20)
    quiet = if (Project.ServiceDispatcher.running.get() == 0) quiet + 1 else 0
  }
}

private fun trees(c: Component): List<JTree> = (if (c is JTree) listOf(c) else emptyList()) + ((c as? Container)?.components?.flatMap { trees(it) } ?: emptyList())

private fun StandInIde.edt(action: () -> Unit) {
  try { SwingUtilities.invokeAndWait(action) } catch (e: InvocationTargetException) { throw e.cause ?: e }
}

/**
 * Builds the tool window through its factory and prints its content (trees fully expanded). Then clicks the buttons
 * named by `--click`, selects the tree row named by `--select` and runs the `--then` actions on the selection,
 * printing the content again after that.
 */
fun StandInIde.toolWindowCommand(id: String) {
  val window = ToolWindowManager.getInstance(project).getToolWindow(id) ?: error("no tool window $id")
  edt { window.show() }
  val content = JPanel(java.awt.BorderLayout()).apply { window.contentManager.contents.forEach { add(it.component) } }
  fun show(title: String) {
    settle()
    edt {
      trees(content).forEach { TreeUtil.expandAll(it) }
      println("$title:")
      println("  title actions: " + window.titleActions.joinToString { it.templatePresentation.text.orEmpty() })
      ComponentTree.print(content, "  ")
    }
  }
  show("tool window $id")
  if (options.clicks.isEmpty() && options.then.isEmpty()) return options.png?.let { paint(content, it) } ?: Unit
  for (text in options.clicks) {
    edt {
      val titleAction = window.titleActions.firstOrNull { it.templatePresentation.text == text }
      val context = actionContext(null)
      if (titleAction is com.intellij.openapi.actionSystem.ActionGroup) {
        com.intellij.openapi.ui.popup.JBPopupFactory.getInstance().createActionGroupPopup(null, titleAction, context,
          com.intellij.openapi.ui.popup.JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false).showInBestPositionFor(context)
      }
      else if (!ComponentTree.click(content, text)) error("no button '$text' in $id")
    }
    settle()
  }
  settle()
  options.select?.let { text -> edt { trees(content).firstOrNull().let { tree -> if (tree == null || !ComponentTree.select(tree, text)) error("no row '$text' in $id") } } }
  for (actionId in options.then) {
    settle()
    var event: AnActionEvent? = null
    edt {
      val tree = trees(content).firstOrNull()
      actionContext(null)
      val action = ActionManager.getInstance().getAction(actionId) ?: error("no action $actionId")
      event = AnActionEvent(DataManager.getInstance().getDataContext(tree ?: content), action.templatePresentation.clone(), "DataSpellDataTreePopup")
      action.update(event!!)
      val p = event!!.presentation
      println("action $actionId: ${p.text.orEmpty()} (${if (!p.isVisible) "hidden" else if (!p.isEnabled) "disabled" else "enabled"})")
      if (p.isEnabledAndVisible) action.actionPerformed(event!!)
    }
    show("after $actionId")
  }
  if (options.then.isEmpty()) show("after")
  options.png?.let { paint(content, it) }
}

/** Turns a launcher word into a value of a parameter's type. */
private fun StandInIde.argument(type: java.lang.reflect.Type, word: String?): Any? {
  val cls = (type as? ParameterizedType)?.rawType as? Class<*> ?: type as? Class<*>
  fun file(w: String): VirtualFile = LocalFileSystem.getInstance().findFileByPath(project.basePath.resolve(w).toString()) ?: error("no such file: $w")
  fun dataSource(w: String): LocalDataSource =
    DbPsiFacade.getInstance(project).dataSources.firstOrNull { it.name.equals(w, true) }?.localDataSource
      ?: DatabaseDriverManager.getInstance().drivers.firstOrNull { it.id.equals(w, true) || it.name.equals(w, true) }?.createDataSource(null)
      ?: error("no data source or driver $w")
  if (word == "null") return null
  return when {
    cls == null -> word
    cls == Project::class.java -> project
    cls == String::class.java -> word
    cls == Int::class.javaPrimitiveType || cls == Int::class.java -> word!!.toInt()
    cls == Boolean::class.javaPrimitiveType -> word!!.toBoolean()
    cls == Path::class.java -> project.basePath.resolve(word!!)
    cls == VirtualFile::class.java -> file(word!!)
    cls == com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile::class.java ->
      com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile.takeIfBacked(file(word!!))
    cls == com.intellij.openapi.editor.Document::class.java -> null
    cls == com.intellij.dataspell.llm.TableInfo::class.java -> {
      // "data source:schema.table" or "data source:table"
      val ds = DbPsiFacade.getInstance(project).findDataSource(dataSource(word!!.substringBefore(':')).uniqueId) ?: error("no data source in $word")
      val name = word.substringAfter(':')
      val table = DasUtil.getTables(ds).firstOrNull { it.name == name.substringAfterLast('.') && (!name.contains('.') || DasUtil.getSchema(it) == name.substringBefore('.')) }
        ?: error("no table $name")
      com.intellij.dataspell.llm.TableInfo(ds.uniqueId, ModelFun.getObjectPath(table).serialize(), table.name, DasUtil.getSchema(table),
        QNameUtil.getQualifiedName(table), ds.dbms.icon, ds.name, ds.dbms.name)
    }
    cls == List::class.java -> {
      val element = ((type as? ParameterizedType)?.actualTypeArguments?.firstOrNull() as? java.lang.reflect.WildcardType)?.upperBounds?.first()
        ?: (type as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
      word!!.split(',').filter { it.isNotEmpty() }.map { if (element == DasDataSource::class.java || element == Any::class.java) dataSource(it) else it }
    }
    cls == Function1::class.java -> { x: Any? -> if (x is String) Regex("\\w+|[^\\w\\s]").findAll(x).count() else true }
    cls == Any::class.java && word != null && Files.isRegularFile(project.basePath.resolve(word)) ->
      TableDataGrid.fromCsv(Files.readString(project.basePath.resolve(word)), word.endsWith(".tsv"), Int.MAX_VALUE)
    else -> word
  }
}

/** The service or extension whose class or interface has the name (simple or qualified). */
private fun StandInIde.target(name: String): Pair<Class<*>, Any> {
  fun matches(c: Class<*>) = c.name == name || c.simpleName == name
  val names = plugin.serviceImplementations.keys + plugin.projectServices
  names.map { Class.forName(it) }.firstOrNull(::matches)?.let { return it to project.getService(it) }
  ApplicationManager.getApplication().serviceImplementations.keys.map { Class.forName(it) }.firstOrNull(::matches)
    ?.let { return it to ApplicationManager.getApplication().getService(it) }
  for (bean in ExtensionsArea.points.values.flatten()) {
    val impl = bean.attributes.values.firstOrNull { it.contains('.') && it.substringAfterLast('.') == name.substringAfterLast('.') || it == name }
    if (impl != null) return Class.forName(impl) to bean.instance
    val instance = runCatching { bean.instance }.getOrNull() ?: continue
    generateSequence<Class<*>>(instance.javaClass) { it.superclass }.flatMap { it.interfaces.asSequence() + it }.firstOrNull(::matches)?.let { return it to instance }
  }
  // An object nested in an extension's class (a scope's package set).
  for (impl in ExtensionsArea.points.values.flatten().flatMap { it.attributes.values }.filter { it.contains('.') }) {
    val nested = runCatching { Class.forName(impl).declaredClasses }.getOrNull()?.firstOrNull(::matches) ?: continue
    return nested to nested.getField("INSTANCE").get(null)
  }
  error("no service or extension $name")
}

private fun format(value: Any?): String = when (value) {
  null -> "null"
  Unit -> "done"
  is Collection<*> -> if (value.isEmpty()) "(none)" else value.joinToString("\n") { "- " + format(it) }
  is Array<*> -> format(value.toList())
  is VirtualFile -> value.path
  else -> value.toString()
}

/** Calls a public method of a service (by its interface) or extension and prints the result. */
fun StandInIde.callCommand(name: String, methodName: String, words: List<String>) {
  val (type, target) = target(name)
  val method: Method = (type.methods + target.javaClass.methods).firstOrNull { it.name == methodName } ?: error("no method $methodName in $name")
  val suspend = method.parameterTypes.lastOrNull() == Continuation::class.java
  val params = method.genericParameterTypes.toList().let { if (suspend) it.dropLast(1) else it }
  val queue = ArrayDeque(words)
  val args = params.map { p ->
    val cls = (p as? ParameterizedType)?.rawType ?: p
    argument(p, if (cls == Project::class.java || cls == Function1::class.java) null else queue.removeFirstOrNull())
  }.toTypedArray()
  method.isAccessible = true
  var result: Any? = null
  fun invoke() {
    result = try {
      if (!suspend) method.invoke(target, *args)
      else runBlocking { suspendCoroutineUninterceptedOrReturn<Any?> { c -> method.invoke(target, *args, c) } }
    } catch (e: InvocationTargetException) { throw e.cause ?: e }
  }
  if (type.methods.firstOrNull { it.name == methodName }?.isAnnotationPresent(RequiresEdt::class.java) == true) edt { invoke() } else invoke()
  settle()
  println("result: " + if (method.returnType == Void.TYPE) "done" else format(result))
}
