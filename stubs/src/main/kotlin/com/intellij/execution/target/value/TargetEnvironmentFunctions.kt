// Stand-in for the host IDE's API of package com.intellij.execution.target.value, written from this project's calls.
package com.intellij.execution.target.value

import com.intellij.execution.target.TargetEnvironment

/** A value computed from a prepared target environment. */
fun interface TargetEnvironmentFunction<R> : (TargetEnvironment) -> R

object TargetEnvironmentFunctions {
  @JvmStatic fun <T> constantExplicit(value: T): TargetEnvironmentFunction<T> = TargetEnvironmentFunction { value }
}
