// Stand-in for Fleet's document API
package fleet.api.workspace.document

data class MediaType(val type: String, val subtype: String)
