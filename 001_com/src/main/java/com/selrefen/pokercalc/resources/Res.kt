/*
 * Provides the resource namespace. The empty nested objects exist only as receivers for the
 * extension properties declared elsewhere. The two helpers add the package's resource directory in
 * front of a relative path before reading its bytes or resolving its URI.
 */
package com.selrefen.pokercalc.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class)
internal object Res {
  object drawable {
  }

  object string {
  }

  object array {
  }

  object plurals {
  }

  object font {
  }

  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.selrefen.pokercalc.resources/$path")

  fun getUri(path: String): String = getResourceUri("composeResources/com.selrefen.pokercalc.resources/$path")
}
