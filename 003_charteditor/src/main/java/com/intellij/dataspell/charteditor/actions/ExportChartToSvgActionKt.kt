/*
 * Saves a Let's-Plot spec map as an SVG or PNG file that the user picks. A save dialog, titled and
 * filtered by the export type, asks for the target. Under a modal progress dialog the spec is
 * rendered to SVG markup. For SVG the markup is written out as UTF-8 text. For PNG it is
 * rasterized with SVGLoader at the system scale and encoded by ImageIO. Cancellation is passed on
 * unchanged. Any other failure is logged and shown as an error notification that can reveal the
 * target folder.
 */
@file:JvmName("ExportChartToSvgActionKt")

package com.intellij.dataspell.charteditor.actions

import com.intellij.dataspell.charteditor.ChartEditorBundle
import com.intellij.dataspell.charteditor.letsPlotSpecToSvg
import com.intellij.ide.actions.RevealFileAction
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.SVGLoader
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

private val logger = fileLogger()

internal fun exportLetsPlotSpec(
    spec: Map<String, Any?>,
    exportType: LetsPlotExportType,
    project: Project,
) {
    val fileChooserDialog = FileChooserFactory.getInstance()
        .createSaveFileDialog(
            FileSaverDescriptor(
                ChartEditorBundle.message(exportType.saveDialogTitleKey),
                "",
                exportType.fileExtension,
            ), project
        )

    // The suggested name is "chart." plus the extension, for example chart.png. A dismissed dialog
    // returns null and ends the export.
    val fileWrapper: VirtualFileWrapper = fileChooserDialog.save(null, "chart.${exportType.fileExtension}") ?: return

    runWithModalProgressBlocking(project, ChartEditorBundle.message(exportType.exportProgressTitleKey)) {
        try {
            when (exportType) {
                LetsPlotExportType.SVG -> {
                    // The SVG file is rendered with wrapScalableGraphics set to false, while the
                    // PNG branch keeps the default of letsPlotSpecToSvg.
                    val svg = letsPlotSpecToSvg(spec, wrapScalableGraphics = false)
                    // Cancellation is checked after the costly render and before any write, so a
                    // cancelled export does not create or overwrite the file.
                    Cancellation.checkCancelled()
                    Files.writeString(fileWrapper.toPath(), svg, Charsets.UTF_8)
                }
                LetsPlotExportType.PNG -> {
                    val svgBytes = letsPlotSpecToSvg(spec).toByteArray(Charsets.UTF_8)
                    // The scale passed here is the system scale factor, so the raster size follows
                    // the display scaling and not only the spec.
                    val img = SVGLoader.load(null, ByteArrayInputStream(svgBytes), JBUIScale.sysScale())
                    Cancellation.checkCancelled()
                    Files.newOutputStream(fileWrapper.toPath()).use { out ->
                        @Suppress("UndesirableClassUsage")
                        javax.imageio.ImageIO.write(img, exportType.fileExtension, out)
                    }
                }
            }
        }
        catch (ce: CancellationException) {
            // Rethrown before the Throwable catch so that a cancelled export is not reported as a
            // failure.
            throw ce
        }
        catch (t: Throwable) {
            // t.message may be null, and it is passed as it stands into the notification text.
            logger.warn(exportType.logMessage, t)
            NotificationGroupManager.getInstance()
                .getNotificationGroup("dataspell.chart.editor")
                .createNotification(ChartEditorBundle.message(exportType.bundleKey, t.message), NotificationType.ERROR)
                .setDisplayId(exportType.failedNotificationId)
                .addAction(NotificationAction.createSimpleExpiring(
                    ChartEditorBundle.message("notification.content.open.folder")
                ) {
                    // The parent is null when the chosen path has no parent directory, and then
                    // the action does nothing.
                    val folder = fileWrapper.toPath().parent
                    if (folder != null) {
                        RevealFileAction.openFile(folder)
                    }
                })
                .notify(project)
        }
    }
}

private fun VirtualFileWrapper.toPath(): Path = file.toPath()
