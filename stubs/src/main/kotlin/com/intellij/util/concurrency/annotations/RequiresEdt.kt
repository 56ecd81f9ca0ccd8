// Stand-in for the host IDE's API of package com.intellij.util.concurrency.annotations, written from this project's calls.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
