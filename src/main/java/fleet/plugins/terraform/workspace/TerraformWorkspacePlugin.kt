package fleet.plugins.terraform.workspace

import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

// Registers the Terraform smart mode backend with Fleet
class TerraformWorkspacePlugin : Plugin {
  override fun load(pluginScope: PluginScope) {
    // Loading again replaces the controller stored under the same key.
    pluginScope.backendControllers["terraform"] = TerraformBackendController(pluginScope)
  }
}
