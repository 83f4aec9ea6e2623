package fleet.plugins.terraform.workspace

import org.eclipse.lsp4j.Hover

// Shows the markdown of a terraform-ls hover, and nothing for an empty one
internal class TerraformElementInfoMiddleware : Function1<Hover, String?> {
  override fun invoke(it: Hover): String? = it.contents?.right?.value?.ifEmpty { null }
}
