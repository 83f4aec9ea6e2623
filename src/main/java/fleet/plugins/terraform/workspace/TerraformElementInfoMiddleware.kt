package fleet.plugins.terraform.workspace

import org.eclipse.lsp4j.Hover

// Shows the markdown of a terraform-ls hover, and nothing for an empty one
internal class TerraformElementInfoMiddleware : (Hover) -> String? {
  /**
   * Only MarkupContent is read; MarkedString hovers and empty markdown both give null.
   */
  override fun invoke(hover: Hover): String? = hover.contents?.right?.value?.ifEmpty { null }
}
