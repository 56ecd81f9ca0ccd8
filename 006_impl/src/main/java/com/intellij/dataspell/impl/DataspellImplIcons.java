/*
 * Exposes three icons, loaded when the class first initializes, each from an SVG path resolved on
 * this class's loader through the platform IconManager.
 */
package com.intellij.dataspell.impl;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public final class DataspellImplIcons {

  /**
   * Forwards the cache key and flags unchanged; every field here passes the same flags value.
   */
  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    IconManager iconManager = IconManager.getInstance();
    return iconManager.loadRasterizedIcon(path, DataspellImplIcons.class.getClassLoader(), cacheKey, flags);
  }

  public static final @NotNull Icon Feedback = load("icons/feedback.svg", -213927895, 2);

  public static final @NotNull Icon RunAndSelect = load("icons/expui/runAndSelect.svg", 1574311246, 2);

  public static final @NotNull Icon ToolWindowData = load("icons/expui/toolWindowData.svg", 1771430649, 2);
}
