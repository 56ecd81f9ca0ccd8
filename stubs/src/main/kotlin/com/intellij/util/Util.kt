// Stand-in for the host IDE's API of package com.intellij.util, written from this project's calls.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.pom.Navigatable
import kotlinx.coroutines.Job

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}

class SmartList<T> : ArrayList<T>()

object SystemProperties {
  @JvmStatic fun getBooleanProperty(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}

inline fun <reified T> Any?.asSafely(): T? = this as? T

object OpenSourceUtil {
  /**
   * tryNotToScroll is ignored and every non-null item is navigated, whereas IntelliJ's navigates
   * only items that can navigate.
   */
  @JvmStatic fun navigate(requestFocus: Boolean, tryNotToScroll: Boolean, vararg navigatables: Navigatable?) =
    navigatables.filterNotNull().forEach { it.navigate(requestFocus) }
}

object PathUtil {
  @JvmStatic fun getFileExtension(name: String): String? = name.substringAfterLast('/').substringAfterLast('.', "").ifEmpty { null }
  @JvmStatic fun getParentPath(path: String): String = path.trimEnd('/').substringBeforeLast('/', "")
}

/** Cancels the job when the disposable is disposed. */
fun Job.cancelOnDispose(disposable: Disposable) {
  val child = Disposable { cancel() }
  Disposer.register(disposable, child)
  invokeOnCompletion { Disposer.dispose(child) }
}
