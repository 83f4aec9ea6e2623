// Stand-in for Fleet: loads the Terraform plugin and runs it
package fleet

import fleet.api.*
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.protocol.BackendRequirements
import fleet.plugins.terraform.workspace.TerraformWorkspacePlugin
import fleet.workspace.lsp.LspConfigurationException
import fleet.workspace.lsp.api.*
import java.io.File
import kotlinx.coroutines.*

suspend fun startTerraformBackend(pluginScope: PluginScope): LspServer = coroutineScope {
  TerraformWorkspacePlugin().load(pluginScope)
  with(pluginScope.backendControllers.getValue("terraform")) { runBackend(HostId("local"), BackendRequirements()) {} }
  servedLsps.last()
}

fun main(args: Array<String>) = runBlocking {
  val pluginScope = PluginScope()
  val server = startTerraformBackend(pluginScope)
  val roots = listOf(ProtocolPath(File(args[0])))
  println(server.initializationOptions(roots))
  val command = try { "${server.module(Host(), roots)} ${server.execArgv(Host(), roots)}" } catch (e: LspConfigurationException) { e.message }
  println("${server.id}: $command")
  pluginScope.db.entities.forEach { println(it::class.simpleName) }
}
