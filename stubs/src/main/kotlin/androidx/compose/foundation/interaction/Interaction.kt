// Stand-in for Compose's API of package androidx.compose.foundation.interaction, written from this project's calls.
package androidx.compose.foundation.interaction

class MutableInteractionSource
