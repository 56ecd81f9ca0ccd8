// Stand-in for Compose's API of package androidx.compose.animation.core, written from this project's calls.
package androidx.compose.animation.core

class TweenSpec(val durationMillis: Int)

fun tween(durationMillis: Int = 300) = TweenSpec(durationMillis)
