/*
 * Singleton tree element that carries no data of its own.
 */
package com.intellij.dataspell.impl.toolwindow

object Root : UiElement
