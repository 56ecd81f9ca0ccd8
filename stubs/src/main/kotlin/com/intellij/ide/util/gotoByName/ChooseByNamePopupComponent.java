// Stand-in for the host IDE's API of package com.intellij.ide.util.gotoByName, written from this project's calls.
// Java, as in the host: a chooser's subclass names the nested Callback without its outer name.
package com.intellij.ide.util.gotoByName;

public abstract class ChooseByNamePopupComponent {
  public abstract static class Callback {
    public abstract void elementChosen(Object element);

    public void onClose() {
    }
  }
}
