// Stand-in for Fleet's kernel
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import kotlin.reflect.KClass

fun <T : Any> ChangeScope.newShared(type: KClass<T>, init: T.() -> Unit = {}): T =
  type.java.getDeclaredConstructor().newInstance().apply(init).also { entities += it }
