/*
 * Builds the terraform-ls initialization options of a workspace from the keys of its
 * .fleet/settings.json that start with "terraform-ls.". Each dotted key becomes a path of nested
 * maps, which get reads and set writes.
 */
package fleet.plugins.terraform.common

import com.google.gson.Gson
import fleet.api.ProtocolPath
import java.io.File

private const val prefix = "terraform-ls."

// The terraform-ls settings of a workspace, nested as terraform-ls takes its initialization options
@Suppress("UNCHECKED_CAST")
class TerraformLsSettings(val map: MutableMap<String, Any?>) {
  /**
   * Goes down one map per name; a missing name or a non-map value on the way gives null.
   */
  fun get(key: String) = names(key).fold<String, Any?>(map) { node, name -> (node as? Map<*, *>)?.get(name) }

  fun set(key: String, value: Any?) {
    val names = names(key)
    // Creates each missing parent map. For example, indexing.ignoreDirectoryNames stores its value
    // at map["indexing"]["ignoreDirectoryNames"].
    names.dropLast(1).fold(map) { node, name -> node.getOrPut(name) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?> }[names.last()] = value
  }

  private fun names(key: String) = key.removePrefix(prefix).split('.')
}

fun queryTerraformLsSettings(workspaceRoot: ProtocolPath) = TerraformLsSettings(mutableMapOf()).apply {
  val file = File(workspaceRoot.file, ".fleet/settings.json")
  // With no file, the settings stay empty; keys without the prefix, such as editor.tabs, are
  // skipped.
  if (file.exists()) Gson().fromJson(file.readText(), Map::class.java).forEach { (key, value) ->
    if ("$key".startsWith(prefix)) set("$key", value)
  }
}
