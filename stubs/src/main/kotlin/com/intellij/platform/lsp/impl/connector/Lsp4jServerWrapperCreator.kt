// Stand-in for the host IDE's API of package com.intellij.platform.lsp.impl.connector, written from this project's calls.
package com.intellij.platform.lsp.impl.connector

import org.eclipse.lsp4j.services.LanguageServer

/** A descriptor that implements this gets the server proxy to wrap before the host uses it. */
interface Lsp4jServerWrapperCreator {
  fun wrapLsp4jServer(lsp4jServer: LanguageServer): LanguageServer
}
