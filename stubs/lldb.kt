// Stand-in for Fleet's artifact installer
package fleet.lldb.workspace

import fleet.api.*
import fleet.common.topology.Host
import java.net.*
import java.time.LocalDate
import java.util.zip.ZipInputStream

abstract class Artifact(val id: String, val name: String, val date: LocalDate, val executable: Boolean) {
  abstract fun getDownloadUrl(platform: Platform, date: LocalDate): String
}

class ConfigurationException(message: String) : Exception(message)

suspend fun install(
  artifact: Artifact, host: Host, path: ProtocolPath,
  versionDate: suspend (Host, ProtocolPath) -> LocalDate?, onResult: (DownloadResult) -> Unit
) {
  val file = path.file
  if (file.exists() && !(versionDate(host, path) ?: artifact.date).isBefore(artifact.date)) return
  var url = artifact.getDownloadUrl(host.platform, artifact.date)
  System.getProperty("fleet.download.mirror")?.let { url = it + URI(url).path }
  val result = try {
    val connection = URI(url).toURL().openConnection() as HttpURLConnection
    val status = connection.responseCode
    if (status != 200) DownloadResult.Failed(DownloadFailure.HttpError(status, connection.errorStream?.reader()?.readText() ?: ""))
    else ZipInputStream(connection.inputStream).use { zip ->
      generateSequence { zip.nextEntry }.first { it.name == file.name }
      file.parentFile.mkdirs()
      file.outputStream().use { zip.copyTo(it) }
      file.setExecutable(artifact.executable)
      DownloadResult.Done
    }
  } catch (e: Exception) {
    DownloadResult.Failed(DownloadFailure.IoError(e))
  }
  onResult(result)
  if (result is DownloadResult.Failed && !file.exists()) throw ConfigurationException("${artifact.name} could not be downloaded from $url")
}
