// Stand-in for the host IDE's API of package com.intellij.openapi.util, written from this project's calls.
package com.intellij.openapi.util

object NlsContexts {
  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
  annotation class Label
  annotation class DialogTitle
}
