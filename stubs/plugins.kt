// Stand-in for Fleet's plugin API
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import fleet.plugins.smartMode.workspace.BackendController

interface Plugin {
  fun load(pluginScope: PluginScope)
}

class PluginScope {
  val db = ChangeScope()
  val backendControllers = mutableMapOf<String, BackendController>()
  fun changeAsync(change: ChangeScope.() -> Unit) = db.change()
}
