// Stand-in for the host IDE's API of package com.intellij.openapi.util (localization annotations, Pair), written from this project's calls.
package com.intellij.openapi.util

annotation class NlsSafe
annotation class NlsActions { annotation class ActionText }
annotation class NlsContexts { annotation class Label; annotation class DialogTitle; annotation class Tooltip }

data class Pair<A, B>(@JvmField val first: A, @JvmField val second: B)
