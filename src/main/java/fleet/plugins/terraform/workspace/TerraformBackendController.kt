/*
 * Starts terraform-ls as the language server for Terraform files on a given host. serveLsp
 * receives the host, the "terraform" name and the cc callback, and its builder sets up the client
 * side (which documents are sent, startup settings, advertised capabilities, middleware) and then
 * how the process is launched. Document changes, element info and formatting go through Terraform
 * middleware objects, and code lenses are turned into highlights through TerraformLs.
 */
package fleet.plugins.terraform.workspace

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import fleet.api.HostId
import fleet.api.extension
import fleet.api.workspace.document.MediaType
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.protocol.BackendRequirements
import fleet.plugins.smartMode.workspace.BackendController
import fleet.plugins.terraform.common.queryTerraformLsSettings
import fleet.workspace.lsp.ReportingOptions
import fleet.workspace.lsp.api.LspCompletionMiddleware
import fleet.workspace.lsp.api.serveLsp
import kotlinx.coroutines.CoroutineScope

internal class TerraformBackendController(private val pluginScope: PluginScope) : BackendController {
  override suspend fun CoroutineScope.runBackend(hostId: HostId, requirements: BackendRequirements, cc: suspend () -> Unit) {
    pluginScope.serveLsp(hostId, "terraform", cc) {
      this.id = "terraform-ls"
      configureClient {
        // Terraform documents are reported under a language id chosen by file extension
        documentSelector = { documentLocation, mediaType ->
          when (mediaType in listOf(MediaType("text", "terraform"), MediaType("text", "terraform-vars"))) {
            // Both media-type and extension checks must pass, and the language id comes from the
            // extension: a text/terraform-vars document named main.tf is reported as "terraform",
            // while one named main.hcl is not reported at all.
            true -> when (documentLocation.fileAddress.extension) {
              "tf" -> ReportingOptions("terraform")
              "tfvars" -> ReportingOptions("terraform-vars")
              else -> null
            }
            else -> null
          }
        }
        // Settings come only from the first workspace root, and ".fleet" is appended to any
        // configured ignore list, or to an empty list when none is set.
        initializationOptions = { workspaceRoot ->
          val settings = queryTerraformLsSettings(workspaceRoot.first())
          val ignoreDirs = "terraform-ls.indexing.ignoreDirectoryNames"
          settings.set(ignoreDirs, (settings.get(ignoreDirs) as List<Any?>? ?: emptyList()) + ".fleet")
          settings.map
        }
        clientCapabilities {
          textDocument.semanticTokens.augmentsSyntaxTokens = true
          textDocument.semanticTokens.let {
            // The hcl-prefixed token types are added after the types already declared, so the
            // existing types keep their positions.
            it.tokenTypes = it.tokenTypes + listOf("hcl-blockType", "hcl-blockLabel", "hcl-attrName", "hcl-bool", "hcl-number", "hcl-string", "hcl-objectKey", "hcl-mapKey", "hcl-keyword", "hcl-traversalStep", "hcl-typeCapsule", "hcl-typePrimitive", "hcl-functionName")
          }
          textDocument.definition.linkSupport = true
          (experimental as JsonObject).add("showReferencesCommandId", JsonPrimitive("client.showReferences"))
        }
        completionMiddleware = object : LspCompletionMiddleware {
          // "." is the only completion sequence point declared.
          override fun completionSequencePoints(): Set<String> = setOf(".")
        }
        didChangeDocumentMiddleware = TerraformDidChangeDocumentMiddleware
        elementInfoMiddleware = TerraformElementInfoMiddleware()
        formatterMiddleware = TerraformFormatterMiddleware(pluginScope)
        experimental {
          /*
           * Converts terraform-ls code lenses into highlights.
           * */
          codeLens2Highlight = { id, clientDoc, _, codeLens ->
            TerraformLs.codeLens2Highlight(id, clientDoc, codeLens)
          }
        }
      }
      runLsp {
        // The executable is resolved per host, and the launch arguments below are a fixed list
        // that ignores both lambda parameters.
        module = { host, _ ->
          TerraformLs.findExecutable(host, pluginScope)
        }
        execArgv = { _, _ ->
          TerraformLs.executableArguments
        }
      }
    }
  }
}
