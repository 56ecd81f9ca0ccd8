// Stand-in for the host IDE's API of package com.intellij.ide.dnd, written from this project's calls.
// Drag and drop has no mouse in the stand-in: sources and targets are registered and can be driven by the launcher.
package com.intellij.ide.dnd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativeRectangle
import java.awt.Image
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import javax.swing.JComponent

enum class DnDAction { MOVE, COPY, LINK }

class DnDDragStartBean(val attachedObject: Any)

interface DnDSource {
  fun canStartDragging(action: DnDAction, dragOrigin: Point): Boolean
  fun startDragging(action: DnDAction, dragOrigin: Point): DnDDragStartBean
  fun createDraggedImage(action: DnDAction?, dragOrigin: Point?, bean: DnDDragStartBean): com.intellij.openapi.util.Pair<Image, Point>? = null
}

/** Files carried by a drag. */
interface FileFlavorProvider {
  fun asFileList(): List<File>?
}

interface DnDEvent {
  val attachedObject: Any?
  var isDropPossible: Boolean
  fun getTransferData(flavor: DataFlavor): Any?
  fun setHighlighting(rectangle: RelativeRectangle, type: Int)
}

/** A drop of an attached object (database objects or files). */
class DnDEventImpl(override val attachedObject: Any?) : DnDEvent {
  override var isDropPossible = false
  override fun getTransferData(flavor: DataFlavor): Any? = if (flavor == ourDataFlavor && attachedObject is Array<*>) attachedObject else throw UnsupportedFlavorException(flavor)
  /**
   * Does nothing here; the IDE's drop event highlights this rectangle of the target.
   */
  override fun setHighlighting(rectangle: RelativeRectangle, type: Int) {}

  companion object {
    @JvmField val ourDataFlavor = DataFlavor(Array<Any>::class.java, "objects")
  }
}

class DnDManager {
  val sources = linkedMapOf<JComponent, DnDSource>()
  /**
   * Only records the source; the IDE's manager also makes the component start drags with the
   * mouse.
   */
  fun registerSource(source: DnDSource, component: JComponent) { sources[component] = source }

  companion object {
    private val instance = DnDManager()
    @JvmStatic fun getInstance() = instance
  }
}

/** A drop target: checks and handles what is dropped on its component. */
class DnDTarget(val component: JComponent, val checker: (DnDEvent) -> Boolean, val handler: (DnDEvent) -> Unit) {
  companion object {
    val targets = java.util.concurrent.CopyOnWriteArrayList<DnDTarget>()
  }
}

class DnDSupport private constructor(private val component: JComponent) {
  private var parent: Disposable? = null
  private var checker: (DnDEvent) -> Boolean = { false }
  private var handler: (DnDEvent) -> Unit = {}

  fun setDisposableParent(parent: Disposable) = apply { this.parent = parent }
  fun setDropHandler(handler: (DnDEvent) -> Unit) = apply { this.handler = handler }
  fun setTargetChecker(checker: (DnDEvent) -> Boolean) = apply { this.checker = checker }
  /**
   * Ignored here; in the IDE it keeps the component from becoming a drag source.
   */
  fun disableAsSource() = this
  /**
   * Ignored here; in the IDE it also accepts drops from other applications.
   */
  fun enableAsNativeTarget() = this

  fun install() {
    val target = DnDTarget(component, checker, handler)
    DnDTarget.targets.add(target)
    parent?.let { Disposer.register(it, Disposable { DnDTarget.targets.remove(target) }) }
  }

  companion object {
    @JvmStatic fun createBuilder(component: JComponent) = DnDSupport(component)
  }
}

object FileCopyPasteUtil {
  @JvmStatic fun getVirtualFileListFromAttachedObject(attached: Any?): List<VirtualFile> =
    (attached as? FileFlavorProvider)?.asFileList().orEmpty().mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.path) }
}
