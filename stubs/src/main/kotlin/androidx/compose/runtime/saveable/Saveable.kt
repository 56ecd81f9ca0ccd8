// Stand-in for Compose's API of package androidx.compose.runtime.saveable, written from this project's calls.
package androidx.compose.runtime.saveable

/**
 * Calls init every time. Compose keeps or restores the saved value.
 */
inline fun <T : Any> rememberSaveable(vararg inputs: Any?, init: () -> T): T = init()
