// Stand-in for the host IDE's API of package com.intellij.util.ui, written from this project's calls.
package com.intellij.util.ui

import javax.swing.JCheckBox

/** A checkbox with a third, "don't care" state for a parent whose children differ. */
class ThreeStateCheckBox : JCheckBox() {
  enum class State { SELECTED, NOT_SELECTED, DONT_CARE }

  var state: State = State.NOT_SELECTED
    set(value) { field = value; isSelected = value == State.SELECTED }
}
