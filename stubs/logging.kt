// Stand-in for Fleet's logging
package fleet.util.logging

class KLogger {
  val isDebugEnabled = false
  val isWarnEnabled = true
  fun debug(message: String) = println(message)
  fun warn(message: String) = System.err.println(message)
  fun warn(e: Throwable, message: String) = warn("$message: $e")
}

inline fun <reified T> logger() = KLogger()
