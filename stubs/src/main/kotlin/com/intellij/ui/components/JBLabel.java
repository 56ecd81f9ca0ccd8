// Stand-in for the host IDE's API of package com.intellij.ui.components, written from this project's calls.
// In Java, so that our code can read SwingConstants' values through it (JBLabel.LEADING), as with the host's.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel(String text) { super(text); }

  public JBLabel(String text, Icon icon, int horizontalAlignment) { super(text, icon, horizontalAlignment); }
}
