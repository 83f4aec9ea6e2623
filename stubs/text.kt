// Stand-in for Fleet's andel text
package andel.text

class Text(private val string: String) {
  override fun toString() = string
}
