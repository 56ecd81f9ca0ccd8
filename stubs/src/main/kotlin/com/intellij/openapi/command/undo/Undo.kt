// Stand-in for the host IDE's API of package com.intellij.openapi.command.undo, written from this project's calls.
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

class DocumentReference(val document: Document)

class DocumentReferenceManager {
  fun create(document: Document): DocumentReference = DocumentReference(document)

  companion object {
    private val instance = DocumentReferenceManager()
    @JvmStatic fun getInstance() = instance
  }
}

interface UndoableAction {
  fun undo()
  fun redo()
  fun getAffectedDocuments(): Array<DocumentReference>?
  fun isGlobal(): Boolean
}

abstract class BasicUndoableAction : UndoableAction {
  override fun getAffectedDocuments(): Array<DocumentReference>? = null
  override fun isGlobal(): Boolean = false
}

/** The undo stack of a project: one entry per command, undone last first. */
@Service(Service.Level.PROJECT)
class UndoManager(val project: Project) {
  private val done = ArrayDeque<Pair<String, MutableList<UndoableAction>>>()
  private val redone = ArrayDeque<Pair<String, MutableList<UndoableAction>>>()
  internal var currentCommand: Pair<String, MutableList<UndoableAction>>? = null

  fun undoableActionPerformed(action: UndoableAction) {
    (currentCommand ?: ("" to mutableListOf<UndoableAction>()).also { done.addLast(it) }).second.add(action)
  }

  internal fun commandFinished(command: Pair<String, MutableList<UndoableAction>>) { if (command.second.isNotEmpty()) done.addLast(command) }

  fun isUndoAvailable(): Boolean = done.isNotEmpty()

  fun undo() {
    val (name, actions) = done.removeLastOrNull() ?: return
    println("undo: $name")
    actions.asReversed().forEach { it.undo() }
    redone.addLast(name to actions)
  }

  fun redo() {
    val (name, actions) = redone.removeLastOrNull() ?: return
    println("redo: $name")
    actions.forEach { it.redo() }
    done.addLast(name to actions)
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.service()
  }
}
