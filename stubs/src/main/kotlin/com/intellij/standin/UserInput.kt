// Stand-in IDE: the user's answers to dialogs, choosers, popups and text fields, taken in order from `--input`.
package com.intellij.standin

import java.nio.file.Path
import java.nio.file.Paths

object UserInput {
  val answers = ArrayDeque<String>()
  /** Relative paths given as answers are taken from here (the project folder). */
  var baseDir: Path = Paths.get("")

  /** Prints what is asked, with the items to choose from, and returns the next answer; null (cancelled) when none is left. */
  fun ask(question: String, items: List<String> = emptyList()): String? {
    println("asked: $question" + if (items.isEmpty()) "" else items.joinToString(" | ", " [", "]"))
    val answer = answers.removeFirstOrNull()
    println(if (answer == null) "  no input: cancelled" else "  answered: $answer")
    return answer
  }

  fun askPath(question: String): Path? = ask(question)?.let { baseDir.resolve(it).toAbsolutePath().normalize() }
}
