/*
 * Renders a split button whose main part runs one action and whose arrow part opens a popup menu
 * of further actions. Both click handlers take their data context from the Swing component hosting
 * this Compose content. Each layout pass stores the button's window bounds in shared state, which
 * the dropdown handler reads at click time to place and size the popup.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.toSize
import com.intellij.dataspell.charteditor.widgets.DefaultSplitButton
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomizedDataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.scale.JBUIScale
import java.awt.Dimension
import java.awt.Point
import javax.swing.JComponent
import org.jetbrains.jewel.ui.component.Text

@Composable
fun ActionsSplitButton(
    actions: ChartEditorActions,
) {
    // Requires the host from LocalSwingHost to be a JComponent; any other value fails the cast
    // with ClassCastException.
    val component = LocalSwingHost.current as JComponent
    // Stays Rect.Zero until the first layout pass, so an earlier dropdown click places the popup
    // at (-2, 0).
    var buttonBounds: Rect by remember { mutableStateOf(Rect.Zero) }

    // Rebuilt only when the host component or the actions object changes, so recomposition keeps
    // the same handler.
    val primaryAction = remember<() -> Unit>(component, actions) {
        {
            val ctx = DataManager.getInstance().getDataContext(component)
            val event = AnActionEvent.createEvent(
                actions.primaryAction,
                ctx,
                null,
                actions.actionPlace,
                ActionUiKind.NONE,
                null,
            )
            ActionUtil.performAction(actions.primaryAction, event)
        }
    }

    val moreActions = remember<() -> Unit>(actions, component) {
        {
            // With no group, the dropdown click does nothing.
            actions.moreActions?.let { moreActions ->
                val ctx = DataManager.getInstance().getDataContext(component)
                // Dividing the pixel bounds by the system scale gives Swing coordinates: right
                // 400, top 100, bottom 160 at scale 2 gives x 198, y 80.
                val sysScale = JBUIScale.sysScale(component)
                val x = (buttonBounds.right / sysScale).toInt() - 2
                val y = (buttonBounds.top / sysScale).toInt() + ((buttonBounds.bottom - buttonBounds.top) / sysScale).toInt()
                // Layers the host component and the menu point over the host's context so actions
                // in the group can read them.
                val dataContext = CustomizedDataContext.withSnapshot(ctx) { sink: DataSink ->
                    sink.set(PlatformCoreDataKeys.CONTEXT_COMPONENT, component)
                    sink.set(PlatformDataKeys.CONTEXT_MENU_POINT, Point(x, y))
                }
                JBPopupFactory.getInstance()
                    .createActionGroupPopup(
                        null,
                        moreActions,
                        dataContext,
                        JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                        true,
                        null,
                        -1,
                        null,
                        actions.actionPlace,
                    )
                    .apply {
                        // Width is held to at least the button's width, e.g. 120 px at scale 2
                        // gives 60; height stays unconstrained.
                        setMinimumSize(Dimension(((buttonBounds.right - buttonBounds.left) / sysScale).toInt(), 0))
                    }
                    .show(RelativePoint(component, Point(x, y)))
            }
        }
    }

    DefaultSplitButton(
        primaryAction,
        moreActions,
        modifier = Modifier.onGloballyPositioned { buttonBounds = Rect(it.positionInWindow(), it.size.toSize()) },
    ) {
        // A null template text shows an empty label, kept to one line and cut with an ellipsis.
        Text(actions.primaryAction.templateText ?: "", overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }

}
