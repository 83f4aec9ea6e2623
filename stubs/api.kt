// Stand-in for Fleet's API
package fleet.api

import java.io.*

enum class Os { Windows, Linux, Macos }
enum class Arch { x86_64, aarch64 }
enum class BackendNotificationType { INFO, WARNING }
data class Platform(val os: Os, val arch: Arch)
class HostId(val id: String)
class FileAddress(val path: String)
val FileAddress.extension get() = path.substringAfterLast('.', "")

class ProtocolPath(val file: File) {
  fun joinToString() = "$file"
  override fun toString() = "$file"
}

class FileSystemApi
suspend fun FileSystemApi.exists(path: ProtocolPath) = path.file.exists()
class Source(val stream: InputStream)
suspend fun Source.readAllBytes(): ByteArray = stream.readAllBytes()

sealed class DownloadFailure {
  class HttpError(val status: Int, val body: String) : DownloadFailure()
  class IoError(val exception: Exception) : DownloadFailure()
}

sealed class DownloadResult {
  object Done : DownloadResult()
  class Failed(val failure: DownloadFailure) : DownloadResult()
}
