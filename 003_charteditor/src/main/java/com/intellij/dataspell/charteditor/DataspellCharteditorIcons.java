/*
 * Holds two icon constants, each loaded once during class initialization by passing an SVG
 * resource path to IconManager's rasterized-icon loader.
 */
package com.intellij.dataspell.charteditor;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class DataspellCharteditorIcons {

    public static final @NotNull Icon VisualizationCell = load("icons/visualizationCell.svg", -1672402028, 2);
    public static final @NotNull Icon VisualizationEditor = load("icons/visualizationEditor.svg", 1030834840, 2);

    /**
     * Resolves the path with this class's class loader and passes the cache key and flags through
     * unchanged.
     */
    private static @NotNull Icon load(final @NotNull String path, final int cacheKey, final int flags) {
        Icon icon = IconManager.getInstance().loadRasterizedIcon(path, DataspellCharteditorIcons.class.getClassLoader(), cacheKey, flags);
        return icon;
    }
}
