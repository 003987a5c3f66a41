/*
 * Declares five font resources as lazy extension properties on Res.font, each pointing at one font
 * file under the shared MD prefix. The collector function reads every property, so calling it
 * creates all five FontResource objects at once; allFontResources fills its map through it.
 */
@file:OptIn(InternalResourceApi::class)

package com.selrefen.pokercalc.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * MD ends in a slash so each path below can append a relative file name, as in MD plus
 * "font/inter_regular.otf".
 */
private const val MD: String = "composeResources/com.selrefen.pokercalc.resources/"

@delegate:ResourceContentHash(551615501)
internal val Res.font.inter_regular: FontResource by lazy { FontResource("font:inter_regular", setOf(ResourceItem(setOf(), "${MD}font/inter_regular.otf", -1, -1))) }

@delegate:ResourceContentHash(39651367)
internal val Res.font.inter_semibold: FontResource by lazy { FontResource("font:inter_semibold", setOf(ResourceItem(setOf(), "${MD}font/inter_semibold.otf", -1, -1))) }

@delegate:ResourceContentHash(-2140275763)
internal val Res.font.jetbrains_mono_bold: FontResource by lazy { FontResource("font:jetbrains_mono_bold", setOf(ResourceItem(setOf(), "${MD}font/jetbrains_mono_bold.ttf", -1, -1))) }

@delegate:ResourceContentHash(-530083307)
internal val Res.font.jetbrains_mono_medium: FontResource by lazy { FontResource("font:jetbrains_mono_medium", setOf(ResourceItem(setOf(), "${MD}font/jetbrains_mono_medium.ttf", -1, -1))) }

@delegate:ResourceContentHash(471147950)
internal val Res.font.jetbrains_mono_regular: FontResource by lazy { FontResource("font:jetbrains_mono_regular", setOf(ResourceItem(setOf(), "${MD}font/jetbrains_mono_regular.ttf", -1, -1))) }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Map keys drop the "font:" prefix of each resource id, so lookups use bare names such as
  // inter_regular.
  map.put("inter_regular", Res.font.inter_regular)
  map.put("inter_semibold", Res.font.inter_semibold)
  map.put("jetbrains_mono_bold", Res.font.jetbrains_mono_bold)
  map.put("jetbrains_mono_medium", Res.font.jetbrains_mono_medium)
  map.put("jetbrains_mono_regular", Res.font.jetbrains_mono_regular)
}
