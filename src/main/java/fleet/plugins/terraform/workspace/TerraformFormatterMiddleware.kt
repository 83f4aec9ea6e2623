package fleet.plugins.terraform.workspace

import fleet.kernel.plugins.PluginScope
import fleet.workspace.lsp.api.LspFormatterMiddleware
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError

// Warns when terraform-ls can't format the code for want of the Terraform CLI
internal class TerraformFormatterMiddleware(private val pluginScope: PluginScope) : LspFormatterMiddleware {
  override fun onResponseError(error: ResponseError) {
    // Matched on the message prefix alone; other errors and a null message are ignored.
    if (error.message?.startsWith("Terraform (CLI) is required") == true) {
      pluginScope.changeAsync(TerraformCliRequiredNotification)
    }
  }
}
