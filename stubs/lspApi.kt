// Stand-in for Fleet's LSP API
package fleet.workspace.lsp.api

import andel.text.Text
import com.google.gson.JsonObject
import fleet.api.*
import fleet.api.workspace.document.MediaType
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.workspace.lsp.ReportingOptions
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError

class DocumentLocation(val fileAddress: FileAddress)
interface LspCompletionMiddleware { fun completionSequencePoints(): Set<String> }
interface LspDidChangeDocumentMiddleware { fun didChange(params: DidChangeTextDocumentParams, text: Text): DidChangeTextDocumentParams }
interface LspFormatterMiddleware { fun onResponseError(error: ResponseError) }

class LspServer {
  var id = ""
  lateinit var documentSelector: (DocumentLocation, MediaType) -> ReportingOptions?
  lateinit var initializationOptions: (List<ProtocolPath>) -> Any?
  lateinit var completionMiddleware: LspCompletionMiddleware
  lateinit var didChangeDocumentMiddleware: LspDidChangeDocumentMiddleware
  lateinit var elementInfoMiddleware: (Hover) -> String?
  lateinit var formatterMiddleware: LspFormatterMiddleware
  lateinit var codeLens2Highlight: (Long, Text, String, CodeLens) -> DaemonApi.Highlight?
  lateinit var module: suspend (Host, List<ProtocolPath>) -> ProtocolPath
  lateinit var execArgv: (Host, List<ProtocolPath>) -> List<String>
  val capabilities = ClientCapabilities(null, TextDocumentClientCapabilities().apply {
    semanticTokens = SemanticTokensCapabilities().apply { tokenTypes = listOf() }
    definition = DefinitionCapabilities()
  }, JsonObject())

  fun configureClient(configure: LspServer.() -> Unit) = configure()
  fun clientCapabilities(configure: ClientCapabilities.() -> Unit) = capabilities.configure()
  fun experimental(configure: LspServer.() -> Unit) = configure()
  fun runLsp(configure: LspServer.() -> Unit) = configure()
}

val servedLsps = mutableListOf<LspServer>()

suspend fun PluginScope.serveLsp(hostId: HostId, language: String, cc: suspend () -> Unit, configure: LspServer.() -> Unit) {
  servedLsps += LspServer().apply(configure)
  cc()
}
