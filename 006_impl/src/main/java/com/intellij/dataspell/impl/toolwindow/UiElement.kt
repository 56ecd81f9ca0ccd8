/*
 * Tool-window node that can navigate; by default, navigation reports false.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.openapi.project.Project

sealed interface UiElement {
    fun navigate(project: Project): Boolean = false
}
