// Stand-in for Fleet's topology
package fleet.common.topology

import fleet.api.*
import fleet.api.exec.ExecApi

class Host {
  class Fs(val fs: FileSystemApi)
  val fs = Fs(FileSystemApi())
  val exec = ExecApi()
  val platform = Platform(Os.Linux, if (System.getProperty("os.arch") == "aarch64") Arch.aarch64 else Arch.x86_64)
}
