// Stand-in for the host IDE's API of package com.intellij.openapi.ui.popup, written from this project's calls.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.ui.awt.RelativePoint
import com.intellij.standin.UserInput
import com.intellij.standin.fillControls
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.event.InputEvent
import javax.swing.JComponent

/** A popup listing a group's visible actions; when shown, the answer chooses an item by its text and runs it. */
class ListPopup(private val title: String?, private val group: ActionGroup, private val dataContext: DataContext,
                private val showDisabledActions: Boolean, private val place: String) {
  private var adText: String? = null
  val content = javax.swing.JPanel()

  /**
   * The size is ignored, as no window is drawn.
   */
  fun setMinimumSize(size: Dimension) {}
  fun setAdText(text: String?, alignment: Int) { adText = text }

  fun show(point: RelativePoint) = choose()
  fun showInBestPositionFor(dataContext: DataContext) = choose()
  fun showInFocusCenter() = choose()
  fun showUnderneathOf(component: Component) = choose()

  fun choose() {
    // A group that is not a popup shows its items in place.
    fun expand(g: ActionGroup): List<AnAction> = g.getChildren(AnActionEvent(dataContext, g.templatePresentation.clone(), place))
      .flatMap { if (it is ActionGroup && !it.isPopup) expand(it) else listOf(it) }
    val children = expand(group)
    val items = children.filter { it !is Separator }.map { action ->
      action to AnActionEvent(dataContext, action.templatePresentation.clone(), place).also { action.update(it) }
    }.filter { (_, e) -> e.presentation.isVisible && (showDisabledActions || e.presentation.isEnabled) }
    val texts = items.map { (_, e) -> e.presentation.text.orEmpty() }
    // A separator with a title shows as "-- title --" before the items it heads.
    val shown = children.mapNotNull { a -> if (a is Separator) a.templateText?.let { "-- $it --" } else items.firstOrNull { it.first === a }?.second?.presentation?.text.orEmpty().takeIf { items.any { i -> i.first === a } } }
    val answer = UserInput.ask("popup: ${title.orEmpty()}${adText?.let { " ($it)" } ?: ""}", shown) ?: return
    val (action, event) = items.getOrNull(texts.indexOf(answer)) ?: error("no popup item '$answer'")
    if (!event.presentation.isEnabled) return
    if (action is ActionGroup && action.getChildren(event).isNotEmpty()) ListPopup(answer, action, dataContext, showDisabledActions, place).choose()
    else ActionUtil.performAction(action, AnActionEvent(dataContext, action.templatePresentation.clone(), place))
  }
}

/** A popup: a list of items (shown, it prints them) or a component (shown, the answers fill its controls in order). */
interface JBPopup {
  /**
   * isVisible gives false and the show and close methods do nothing unless a builder's popup
   * overrides them; in the IDE these members are abstract.
   */
  val isVisible: Boolean get() = false
  fun showUnderneathOf(component: Component) {}
  fun showInScreenCoordinates(owner: Component, point: Point) {}
  fun showInFocusCenter() {}
  fun closeOk(e: InputEvent?) {}
}

class LightweightWindowEvent(val source: Any?)

interface JBPopupListener {
  fun onClosed(event: LightweightWindowEvent) {}
}

/** A popup listing [items]; showing it prints them. */
class PopupChooserBuilder<T>(private val items: List<T>) {
  fun setRequestFocus(requestFocus: Boolean) = this
  fun setResizable(resizable: Boolean) = this
  fun setMovable(movable: Boolean) = this
  /**
   * The renderer is ignored: showing the popup prints each item's toString(), where the IDE draws
   * the rows with this renderer.
   */
  fun setRenderer(renderer: javax.swing.ListCellRenderer<in T>) = this

  fun createPopup(): JBPopup = object : JBPopup {
    override var isVisible = false
    override fun showUnderneathOf(component: Component) {
      isVisible = true
      println("popup: " + items.joinToString(" | "))
    }
  }
}

class ComponentPopupBuilder(private val content: JComponent) {
  fun setRequestFocus(requestFocus: Boolean) = this
  fun setResizable(resizable: Boolean) = this
  fun setMovable(movable: Boolean) = this
  fun setCancelOnClickOutside(cancel: Boolean) = this

  fun createPopup(): JBPopup = object : JBPopup {
    override fun showInScreenCoordinates(owner: Component, point: Point) = show()
    override fun showInFocusCenter() = show()

    private fun show() {
      println("popup shown")
      fillControls(content, "popup")
    }
  }
}

class JBPopupFactory {
  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?) = ComponentPopupBuilder(content)

  fun <T> createPopupChooserBuilder(items: List<T>) = PopupChooserBuilder(items)

  enum class ActionSelectionAid { NUMBERING, ALPHABETICAL, SPEEDSEARCH, MNEMONICS }

  /**
   * The selection aid, dispose callback, row limit and preselect condition are dropped here; in
   * the IDE the callback runs when the popup is disposed and the condition picks the item selected
   * first.
   */
  fun createActionGroupPopup(title: String?, actionGroup: ActionGroup, dataContext: DataContext, selectionAidMethod: ActionSelectionAid?,
                             showDisabledActions: Boolean, disposeCallback: Runnable? = null, maxRowCount: Int = -1,
                             preselectActionCondition: ((AnAction) -> Boolean)? = null, actionPlace: String? = null) =
    ListPopup(title, actionGroup, dataContext, showDisabledActions, actionPlace ?: "popup")

  companion object {
    private val instance = JBPopupFactory()
    @JvmStatic fun getInstance() = instance
  }
}
