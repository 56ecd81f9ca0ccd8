/*
 * Dropdown that lists the children of NotebookInsertBelowMultipleChoiceOptionsGroup.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions.variables

class NotebookInsertBelowMultipleChoiceDropdownAction: NotebookInsertMultipleChoiceDropdownBaseAction("NotebookInsertBelowMultipleChoiceOptionsGroup")
