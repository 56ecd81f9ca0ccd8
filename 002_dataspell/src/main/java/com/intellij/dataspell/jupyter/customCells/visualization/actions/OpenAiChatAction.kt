/*
 * Declares an extension point whose implementations each supply a name and icon and run with the
 * triggering event, a coroutine scope and a Swing component.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

import javax.swing.Icon
import javax.swing.JComponent

import kotlinx.coroutines.CoroutineScope

interface OpenAiChatAction {
    companion object {
        val EP: ExtensionPointName<OpenAiChatAction> =
            ExtensionPointName.create("com.intellij.visualization.cell.ai.command.action")
    }

    val name: String
    val icon: Icon
    /**
     * Empty default body, so implementations need not override it.
     */
    fun perform(anActionEvent: AnActionEvent, scope: CoroutineScope, component: JComponent) {}
}
