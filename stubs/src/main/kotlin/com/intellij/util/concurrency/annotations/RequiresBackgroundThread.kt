// Stand-in for the host IDE's API of package com.intellij.util.concurrency.annotations, written from this project's calls.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class RequiresBackgroundThread

@Target(AnnotationTarget.FUNCTION)
annotation class RequiresReadLock
