// Stand-in for the host IDE's API of package com.intellij.python.community.execService.impl.processLaunchers, written from this project's calls.
package com.intellij.python.community.execService.impl.processLaunchers

/** Runs the upload and prints how long it took. */
fun <T> measureUploadTime(upload: () -> T, message: () -> String): T {
  val start = System.nanoTime()
  return upload().also { println("upload: ${message()} took ${(System.nanoTime() - start) / 1_000_000} ms") }
}
