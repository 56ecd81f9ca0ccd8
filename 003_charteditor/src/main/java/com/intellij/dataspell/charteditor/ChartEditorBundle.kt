/*
 * Resolves chart editor message keys through getMessage, passing the parameters on to fill the
 * message's placeholders.
 */
package com.intellij.dataspell.charteditor

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls

/** The chart editor's texts, from `messages/ChartEditorBundle.properties`. */
object ChartEditorBundle : DynamicBundle(ChartEditorBundle::class.java, "messages.ChartEditorBundle") {
  @Nls
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
