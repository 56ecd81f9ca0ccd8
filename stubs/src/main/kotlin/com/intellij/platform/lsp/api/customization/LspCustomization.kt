// Stand-in for the host IDE's API of package com.intellij.platform.lsp.api.customization, written from this project's calls.
package com.intellij.platform.lsp.api.customization

import com.intellij.codeInsight.completion.CompletionParameters

/** Each feature has a customizer: its Support class keeps the feature on, its Disabled object turns it off. */
abstract class LspSemanticTokensCustomizer
/**
 * Empty here; IntelliJ's semantic tokens support has methods that map token types to text
 * attributes.
 */
open class LspSemanticTokensSupport : LspSemanticTokensCustomizer()
object LspSemanticTokensDisabled : LspSemanticTokensCustomizer()
abstract class LspCodeActionsCustomizer
open class LspCodeActionsSupport : LspCodeActionsCustomizer()
object LspCodeActionsDisabled : LspCodeActionsCustomizer()
abstract class LspCommandsCustomizer
open class LspCommandsSupport : LspCommandsCustomizer()
object LspCommandsDisabled : LspCommandsCustomizer()
abstract class LspFormattingCustomizer
/**
 * Empty here; IntelliJ's formatting support has methods that decide when the server formats a
 * file.
 */
open class LspFormattingSupport : LspFormattingCustomizer()
object LspFormattingDisabled : LspFormattingCustomizer()
abstract class LspOptimizeImportsCustomizer
open class LspOptimizeImportsSupport : LspOptimizeImportsCustomizer()
object LspOptimizeImportsDisabled : LspOptimizeImportsCustomizer()
abstract class LspDocumentColorCustomizer
open class LspDocumentColorSupport : LspDocumentColorCustomizer()
object LspDocumentColorDisabled : LspDocumentColorCustomizer()
abstract class LspFoldingRangeCustomizer
open class LspFoldingRangeSupport : LspFoldingRangeCustomizer()
object LspFoldingRangeDisabled : LspFoldingRangeCustomizer()
abstract class LspInlayHintCustomizer
open class LspInlayHintSupport : LspInlayHintCustomizer()
object LspInlayHintDisabled : LspInlayHintCustomizer()
abstract class LspDocumentHighlightsCustomizer
open class LspDocumentHighlightsSupport : LspDocumentHighlightsCustomizer()
object LspDocumentHighlightsDisabled : LspDocumentHighlightsCustomizer()
abstract class LspDocumentSymbolCustomizer
open class LspDocumentSymbolSupport : LspDocumentSymbolCustomizer()
object LspDocumentSymbolDisabled : LspDocumentSymbolCustomizer()
abstract class LspSignatureHelpCustomizer
open class LspSignatureHelpSupport : LspSignatureHelpCustomizer()
object LspSignatureHelpDisabled : LspSignatureHelpCustomizer()
abstract class LspSelectionRangeCustomizer
open class LspSelectionRangeSupport : LspSelectionRangeCustomizer()
object LspSelectionRangeDisabled : LspSelectionRangeCustomizer()
abstract class LspCodeLensCustomizer
open class LspCodeLensSupport : LspCodeLensCustomizer()
object LspCodeLensDisabled : LspCodeLensCustomizer()
abstract class LspCompletionCustomizer

open class LspCompletionSupport : LspCompletionCustomizer() {
  /** The text before the caret that the items are matched against. */
  open fun getCompletionPrefix(parameters: CompletionParameters, defaultPrefix: String): String = defaultPrefix
}

open class LspCustomization {
  open val semanticTokensCustomizer: LspSemanticTokensCustomizer = LspSemanticTokensSupport()
  open val codeActionsCustomizer: LspCodeActionsCustomizer = LspCodeActionsSupport()
  open val commandsCustomizer: LspCommandsCustomizer = LspCommandsSupport()
  open val formattingCustomizer: LspFormattingCustomizer = LspFormattingSupport()
  open val optimizeImportsCustomizer: LspOptimizeImportsCustomizer = LspOptimizeImportsSupport()
  open val documentColorCustomizer: LspDocumentColorCustomizer = LspDocumentColorSupport()
  open val foldingRangeCustomizer: LspFoldingRangeCustomizer = LspFoldingRangeSupport()
  open val inlayHintCustomizer: LspInlayHintCustomizer = LspInlayHintSupport()
  open val documentHighlightsCustomizer: LspDocumentHighlightsCustomizer = LspDocumentHighlightsSupport()
  open val documentSymbolCustomizer: LspDocumentSymbolCustomizer = LspDocumentSymbolSupport()
  open val signatureHelpCustomizer: LspSignatureHelpCustomizer = LspSignatureHelpSupport()
  open val selectionRangeCustomizer: LspSelectionRangeCustomizer = LspSelectionRangeSupport()
  open val codeLensCustomizer: LspCodeLensCustomizer = LspCodeLensSupport()
  open val completionCustomizer: LspCompletionCustomizer = LspCompletionSupport()
}
