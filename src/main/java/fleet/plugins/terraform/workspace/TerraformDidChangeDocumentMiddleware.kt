package fleet.plugins.terraform.workspace

import andel.text.Text
import fleet.workspace.lsp.api.LspDidChangeDocumentMiddleware
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent

// Sends the whole text on each change: terraform-ls has mis-applied batched incremental edits
internal object TerraformDidChangeDocumentMiddleware : LspDidChangeDocumentMiddleware {
  /**
   * Drops the incremental edits and sends one full-text event, keeping the document identifier and
   * version.
   */
  override fun didChange(params: DidChangeTextDocumentParams, text: Text) =
    DidChangeTextDocumentParams(params.textDocument, listOf(TextDocumentContentChangeEvent(text.toString())))
}
