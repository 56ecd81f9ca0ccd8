/*
 * Hands out increasing integer stamps, starting at 1, from an atomic counter that several threads
 * can share.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import java.util.concurrent.atomic.AtomicInteger

class TimestampGenerator {
  private val timestampCounter = AtomicInteger()

  fun generateNew(): Int = timestampCounter.incrementAndGet()
}
