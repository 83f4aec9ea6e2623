// Stand-in for Fleet's smart mode API
package fleet.plugins.smartMode.workspace

import fleet.api.HostId
import fleet.plugins.smartMode.protocol.BackendRequirements
import kotlinx.coroutines.CoroutineScope

interface BackendController {
  suspend fun CoroutineScope.runBackend(hostId: HostId, requirements: BackendRequirements, cc: suspend () -> Unit)
}
