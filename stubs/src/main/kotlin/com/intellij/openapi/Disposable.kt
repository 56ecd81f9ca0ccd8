// Stand-in for the host IDE's API of package com.intellij.openapi, written from this project's calls.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
