// Stand-in for Fleet's LSP support
package fleet.workspace.lsp

import andel.text.Text
import fleet.api.*
import java.io.File
import org.eclipse.lsp4j.Position

class LspConfigurationException(message: String) : Exception(message)
data class ReportingOptions(val languageId: String)

fun languageServerInstallationPath(fs: FileSystemApi, id: String) = ProtocolPath(File(System.getProperty("user.home"), ".fleet/lsp/$id/$id"))

fun Position.toOffset(text: Text): Long? {
  val lines = "$text".lines()
  if (character > (lines.getOrNull(line)?.length ?: -1)) return null
  return lines.take(line).sumOf { it.length + 1L } + character
}
