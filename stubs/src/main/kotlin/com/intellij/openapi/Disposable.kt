// Stand-in for the host IDE's API of package com.intellij.openapi (Disposable) and its Disposer, written from this project's calls.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
