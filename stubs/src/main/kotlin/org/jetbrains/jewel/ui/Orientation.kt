// Stand-in for Jewel's API of package org.jetbrains.jewel.ui, written from this project's calls.
package org.jetbrains.jewel.ui

enum class Orientation { Horizontal, Vertical }
