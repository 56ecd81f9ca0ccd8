// Stand-in for the host IDE's API of package com.intellij.openapi.application, written from this project's calls.
package com.intellij.openapi.application

import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class ApplicationNamesInfo private constructor() {
  /**
   * This stub gives a fixed name, while the IDE gives its own product's name.
   */
  val productName: String = "StandIn"

  companion object {
    private val instance = ApplicationNamesInfo()
    @JvmStatic fun getInstance() = instance
  }
}

class ModalityState private constructor() {
  companion object {
    private val NON_MODAL = ModalityState()
    /**
     * This stub always reports non-modal, even inside a modal dialog.
     */
    @JvmStatic fun current(): ModalityState = NON_MODAL
    @JvmStatic fun stateForComponent(component: java.awt.Component): ModalityState = NON_MODAL
  }
}

/** The stand-in has no modal dialogs, so the modality adds nothing to a coroutine's context. */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

fun runInEdt(runnable: () -> Unit) {
  if (SwingUtilities.isEventDispatchThread()) runnable() else SwingUtilities.invokeLater(runnable)
}

/** The stand-in's model has no lock: the action runs at once. */
fun <T> runReadAction(action: () -> T): T = action()
