// Stand-in for Fleet's process API
package fleet.api.exec

import fleet.api.Source

class ExecApi
class Process(val stdout: Source, val stderr: Source)

suspend fun ExecApi.process(command: String, vararg args: String) =
  ProcessBuilder(command, *args).start().let { Process(Source(it.inputStream), Source(it.errorStream)) }
