/*
 * Each constant bundles the file extension with its notification ID, log text and resource-bundle
 * keys, so exportLetsPlotSpec can stay generic.
 */
package com.intellij.dataspell.charteditor.actions

/** Distinguishes the two Let's-Plot exports that share the [exportLetsPlotSpec] flow. */
internal enum class LetsPlotExportType(
    val fileExtension: String,
    val failedNotificationId: String,
    val logMessage: String,
    val bundleKey: String,
    val saveDialogTitleKey: String,
    val exportProgressTitleKey: String,
) {
    SVG(
        "svg",
        "dataspell.chart.editor.export.svg.failed",
        "Failed to export SVG",
        "notification.content.failed.to.export.svg",
        "dialog.title.save.chart.as.svg",
        "dialog.title.exporting.svg",
    ),
    /**
     * "png" is also passed to ImageIO.write as the format name, so it must name a format that
     * ImageIO can encode.
     */
    PNG(
        "png",
        "dataspell.chart.editor.export.png.failed",
        "Failed to export PNG",
        "notification.content.failed.to.export.png",
        "dialog.title.save.chart.as.png",
        "dialog.title.exporting.png",
    ),
}
