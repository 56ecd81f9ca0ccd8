/*
 * Wraps a child component in a panel and dispatches mouse wheel events from inside it again, to
 * the nearest scrolling ancestor, so that scrolling over the embedded content moves the
 * surrounding view. Two paths do this: a wheel listener attached to the panel, and to Compose
 * components found in its tree when it becomes showing, and a toolkit-wide AWT listener registered
 * in addNotify and removed in removeNotify. Both paths choose the target the same way, keep a
 * precise rotation that is too small to register as at least one step, and share one flag so that
 * the event they dispatch is not forwarded again. Ctrl-wheel events pass through untouched.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JViewport
import javax.swing.Scrollable
import javax.swing.SwingUtilities
import kotlin.math.abs

open class MouseWheelTemporaryHack(child: JComponent) : JPanel(BorderLayout()) {
    init {
        add(child, BorderLayout.CENTER)
        installComponentForwarder()
    }

    private var awtWheelListener: AWTEventListener? = null
    /**
     * Set while the copied event is being dispatched. The dispatch runs synchronously, so both
     * handlers see the flag and ignore the event they produced themselves.
     */
    private var wheelForwardingInProgress = false
    private fun installComponentForwarder() {
        val forwarder = MouseWheelListener { e: MouseWheelEvent ->
            if (e.isControlDown || e.isConsumed || wheelForwardingInProgress) return@MouseWheelListener
            val src = e.component as Component

            val scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, src) as? JScrollPane
            val viewport = SwingUtilities.getAncestorOfClass(JViewport::class.java, src) as? JViewport
            // Target priority: enclosing scroll pane, the viewport's scroll pane parent, the
            // viewport, any Scrollable ancestor, the first ancestor with its own wheel listeners,
            // then the window root. If none is found, the event is left alone.
            val target = scrollPane
                ?: (viewport?.parent as? JScrollPane)
                ?: viewport
                ?: generateSequence(src) { it.parent }
                    .firstOrNull { it is Scrollable }
                ?: generateSequence(src) { it.parent }
                    .firstOrNull { it.mouseWheelListeners.isNotEmpty() }
                ?: SwingUtilities.getRoot(src)
                ?: return@MouseWheelListener

            // The event is rebuilt with the target as source, so coordinates must be in the
            // target's space.
            val pt = SwingUtilities.convertPoint(src, e.getPoint(), target)
            val precise = e.getPreciseWheelRotation()
            var intRotation = e.getWheelRotation()
            // A touchpad delta such as 0.3 has an integer rotation of 0. It becomes 1 here so that
            // receivers reading only the integer rotation still scroll.
            if (intRotation == 0 && abs(precise) >= 0.001) {
                intRotation = if (precise > 0) 1 else -1
            }
            val newEvt = MouseWheelEvent(
                /* source = */ target,
                /* id = */ MouseEvent.MOUSE_WHEEL,
                /* when = */ e.getWhen(),
                /* modifiers = */ e.getModifiersEx(),
                /* x = */ pt.x,
                /* y = */ pt.y,
                /* xAbs = */ 0,
                /* yAbs = */ 0,
                /* clickCount = */ e.getClickCount(),
                /* popupTrigger = */ e.isPopupTrigger(),
                /* scrollType = */ e.getScrollType(),
                /* scrollAmount = */ e.getScrollAmount(),
                /* wheelRotation = */ intRotation,
                /* preciseWheelRotation = */ precise
            )
            wheelForwardingInProgress = true
            try {
                target.dispatchEvent(newEvt)
                // The original is consumed only after the dispatch returns without throwing.
                e.consume()
            } finally {
                wheelForwardingInProgress = false
            }
        }

        addMouseWheelListener(forwarder)

        // Compose components may be created after this panel is shown, so the forwarder is
        // attached again whenever the showing state turns on. A component that already holds the
        // listener is skipped.
        addHierarchyListener { ev ->
            fun attachRecursively(c: Component) {
                val cn = c.javaClass.name
                if (cn.contains("androidx.compose.ui.awt.ComposePanel") ||
                    cn.contains("androidx.compose.ui.scene.skia.SwingSkiaLayerComponent")
                ) {
                    // The membership check stops the same forwarder from being added twice when
                    // the showing state turns on repeatedly.
                    if (forwarder !in c.mouseWheelListeners) c.addMouseWheelListener(forwarder)
                }
                if (c is Container) c.components.forEach { attachRecursively(it) }
            }

            // Acts only on the change to showing, not when the panel is hidden.
            if ((ev.changeFlags and java.awt.event.HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L && isShowing) {
                attachRecursively(this)
            }
        }
    }

    override fun addNotify() {
        super.addNotify()
        // Глобально: если колесо пришло по нашему дереву, форвардим прямо скроллпейну/вьюпорту.
        if (awtWheelListener == null) {
            awtWheelListener = AWTEventListener { ev ->
                val event = ev as? MouseWheelEvent ?: return@AWTEventListener
                val comp = event.component ?: return@AWTEventListener
                // Wheel events from anywhere in the application reach this listener, so it keeps
                // only those whose component lies inside this panel.
                if (!SwingUtilities.isDescendingFrom(comp, this)) return@AWTEventListener
                if (wheelForwardingInProgress) return@AWTEventListener
                if (event.isControlDown) return@AWTEventListener

                val src = comp
                val scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, src) as? JScrollPane
                val viewport = SwingUtilities.getAncestorOfClass(JViewport::class.java, src) as? JViewport
                val target = scrollPane
                    ?: (viewport?.parent as? JScrollPane)
                    ?: viewport
                    ?: generateSequence(src) { it.parent }
                        .firstOrNull { it is Scrollable }
                    ?: generateSequence(src) { it.parent }
                        .firstOrNull { it.mouseWheelListeners.isNotEmpty() }
                    ?: SwingUtilities.getRoot(src)
                    ?: return@AWTEventListener

                val pt = SwingUtilities.convertPoint(src, event.point, target)
                val precise = event.preciseWheelRotation
                var intRotation = event.wheelRotation
                if (intRotation == 0 && abs(precise) >= 0.001) {
                    intRotation = if (precise > 0) 1 else -1
                }
                val newEvt = MouseWheelEvent(
                    target,
                    MouseEvent.MOUSE_WHEEL,
                    event.getWhen(),
                    event.modifiersEx,
                    pt.x, pt.y,
                    0, 0,
                    event.clickCount,
                    event.isPopupTrigger,
                    event.scrollType,
                    event.scrollAmount,
                    intRotation,
                    precise
                )

                wheelForwardingInProgress = true
                try {
                    target.dispatchEvent(newEvt)
                    event.consume()
                } finally {
                    wheelForwardingInProgress = false
                }
            }
            // The null check above means repeated addNotify calls register at most one global
            // listener.
            java.awt.Toolkit.getDefaultToolkit()
                .addAWTEventListener(awtWheelListener, AWTEvent.MOUSE_WHEEL_EVENT_MASK)
        }
    }

    override fun removeNotify() {
        // Unregistering here stops the global listener once the panel leaves its hierarchy.
        // Resetting the field lets the next addNotify register a fresh one.
        awtWheelListener?.let { java.awt.Toolkit.getDefaultToolkit().removeAWTEventListener(it) }
        awtWheelListener = null
        super.removeNotify()
    }
}
