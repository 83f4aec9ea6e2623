// Stand-in for Fleet's rhizomedb
package com.jetbrains.rhizomedb

class ChangeScope {
  val entities = mutableListOf<Any>()
}
