/*
 * Defines a file-private constant naming the webpdf export format.
 */
package com.intellij.dataspell.impl.jupyter.actions

private const val PDF_FORMAT = "webpdf"
