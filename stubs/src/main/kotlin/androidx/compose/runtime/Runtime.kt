// Stand-in for Compose's API of package androidx.compose.runtime, written from this project's calls.
// A composition runs once: a composable calls its content once, `remember` computes its value, nothing recomposes.
package androidx.compose.runtime

import kotlin.reflect.KProperty

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
annotation class Composable

@Target(AnnotationTarget.CLASS)
annotation class Immutable

interface State<out T> { val value: T }

interface MutableState<T> : State<T> { override var value: T }

interface MutableIntState : MutableState<Int>

private class StateHolder<T>(override var value: T) : MutableState<T>

fun <T> mutableStateOf(value: T): MutableState<T> = StateHolder(value)

fun mutableIntStateOf(value: Int): MutableIntState = object : MutableIntState { override var value = value }

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

operator fun <T> MutableState<T>.setValue(thisObj: Any?, property: KProperty<*>, value: T) { this.value = value }

inline fun <T> remember(calculation: () -> T): T = calculation()

inline fun <T> remember(vararg keys: Any?, calculation: () -> T): T = calculation()

/**
 * Gives a new state on each call. Compose keeps one remembered state and updates its value.
 */
fun <T> rememberUpdatedState(newValue: T): State<T> = mutableStateOf(newValue)

inline fun key(vararg keys: Any?, block: () -> Unit) = block()

/** A value looked up through the providers around the current composable, else the default. */
open class CompositionLocal<T>(private val defaultFactory: () -> T) {
  @Suppress("UNCHECKED_CAST")
  val current: T get() = provided.get().lastOrNull { it.local === this }?.let { it.value as T } ?: defaultFactory()

  companion object {
    internal val provided = ThreadLocal.withInitial { ArrayDeque<ProvidedValue<*>>() }
  }
}

class ProvidableCompositionLocal<T>(defaultFactory: () -> T) : CompositionLocal<T>(defaultFactory) {
  infix fun provides(value: T) = ProvidedValue(this, value)
}

class ProvidedValue<T>(val local: CompositionLocal<T>, val value: T)

fun <T> staticCompositionLocalOf(defaultFactory: () -> T) = ProvidableCompositionLocal(defaultFactory)

fun CompositionLocalProvider(vararg values: ProvidedValue<*>, content: @Composable () -> Unit) {
  val stack = CompositionLocal.provided.get()
  values.forEach { stack.addLast(it) }
  try { content() } finally { repeat(values.size) { stack.removeLast() } }
}
