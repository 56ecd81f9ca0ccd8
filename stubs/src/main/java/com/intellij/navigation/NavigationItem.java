// Stand-in for the host IDE's API of package com.intellij.navigation, written from this project's calls.
package com.intellij.navigation;

public interface NavigationItem {
  String getName();

  void navigate(boolean requestFocus);

  boolean canNavigate();

  boolean canNavigateToSource();
}
