/*
 * Dropdown toolbar group whose entries come from the NotebookInsertBelowMultipleChoiceOptionsGroup
 * action group.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

class NotebookInsertBelowMultipleChoiceDropdownAction : NotebookInsertMultipleChoiceDropdownBaseAction("NotebookInsertBelowMultipleChoiceOptionsGroup")
