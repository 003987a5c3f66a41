/*
 * Gives the resource package one root object: readBytes and getUri prefix a relative path with the
 * package's resource directory, and the empty nested objects act as receivers for extension
 * properties such as Res.font.inter_regular.
 */
package com.selrefen.pokercalc.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.selrefen.pokercalc.resources/$path")

  public fun getUri(path: String): String = getResourceUri("composeResources/com.selrefen.pokercalc.resources/$path")

  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
