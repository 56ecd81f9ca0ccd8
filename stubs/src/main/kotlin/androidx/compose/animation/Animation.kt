// Stand-in for Compose's API of package androidx.compose.animation, written from this project's calls.
// Nothing animates: visible content is called once, in its final state.
package androidx.compose.animation

import androidx.compose.animation.core.TweenSpec
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize

open class EnterTransition {
  /**
   * Neither transition is kept: the sum is a new, empty EnterTransition, unlike Compose, where
   * plus combines the two.
   */
  operator fun plus(enter: EnterTransition) = EnterTransition()

  companion object { val None = EnterTransition() }
}

open class ExitTransition {
  operator fun plus(exit: ExitTransition) = ExitTransition()

  companion object { val None = ExitTransition() }
}

class SizeTransform(val clip: Boolean = true, val sizeAnimationSpec: (IntSize, IntSize) -> TweenSpec? = { _, _ -> null })

class ContentTransform(val enter: EnterTransition, val exit: ExitTransition, val sizeTransform: SizeTransform? = null) {
  infix fun using(sizeTransform: SizeTransform?) = ContentTransform(enter, exit, sizeTransform)
}

infix fun EnterTransition.togetherWith(exit: ExitTransition) = ContentTransform(this, exit)

fun fadeIn() = EnterTransition()
fun expandVertically() = EnterTransition()
fun fadeOut() = ExitTransition()
fun shrinkVertically() = ExitTransition()

class AnimatedContentTransitionScope<S>(val targetState: S)

interface AnimatedContentScope

@Composable
fun AnimatedVisibility(visible: Boolean, modifier: Modifier = Modifier, enter: EnterTransition = fadeIn(), exit: ExitTransition = fadeOut(),
                       label: String = "", content: @Composable () -> Unit) {
  if (visible) content()
}

@Composable
fun <S> AnimatedContent(targetState: S, modifier: Modifier = Modifier,
                        transitionSpec: AnimatedContentTransitionScope<S>.() -> ContentTransform = { fadeIn() togetherWith fadeOut() },
                        label: String = "", content: @Composable AnimatedContentScope.(S) -> Unit) {
  // transitionSpec is never called here, unlike Compose, which calls it on each change of
  // targetState to pick the transition.
  object : AnimatedContentScope {}.content(targetState)
}
