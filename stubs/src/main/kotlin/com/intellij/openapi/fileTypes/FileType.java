// Stand-in for the host IDE's API of package com.intellij.openapi.fileTypes, written from this project's calls.
// Java, as in the host: callers read `fileType.icon` and implementers override `getIcon()`.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public interface FileType {
  String getName();
  String getDisplayName();
  String getDescription();
  String getDefaultExtension();
  Icon getIcon();
  boolean isBinary();
  boolean isReadOnly();
}
