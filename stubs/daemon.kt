// Stand-in for Fleet's code daemon protocol
package fleet.protocol.code.daemon

interface DaemonApi {
  sealed class Highlight {
    data class CodeVisionInfo(val id: Long, val startOffset: Int, val endOffset: Int, val elements: List<CodeVisionElementData>) : Highlight()
  }
  sealed class CodeVisionElementData {
    data class UsagesCountCodeVisionElementData(val count: Int, val clickable: Boolean) : CodeVisionElementData()
  }
}
