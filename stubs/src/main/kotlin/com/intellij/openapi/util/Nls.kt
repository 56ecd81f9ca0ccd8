// Stand-in for the host IDE's API of package com.intellij.openapi.util (localization annotations, Pair), written from this project's calls.
package com.intellij.openapi.util

annotation class NlsSafe
annotation class NlsActions { annotation class ActionText }

data class Pair<A, B>(@JvmField val first: A, @JvmField val second: B)
