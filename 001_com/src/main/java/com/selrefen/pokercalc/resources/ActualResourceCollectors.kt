/*
 * Builds lookup maps from resource name to Compose resource object, one per resource kind, each
 * created and filled only on first access and then reused. The string, plural and font maps are
 * handed to collector functions that add their entries into the same map instance; the drawable
 * and string array maps start empty. Because each map is mutable and shared, anything added later
 * is seen by every reader.
 */
package com.selrefen.pokercalc.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource

/**
 * Nothing in this code fills this map, so lookups here find no entry.
 */
internal val Res.allDrawableResources: MutableMap<String, DrawableResource> by lazy { 
    mutableMapOf<String, DrawableResource>()
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.allStringResources: MutableMap<String, StringResource> by lazy { 
    mutableMapOf<String, StringResource>().also { map -> 
        _collectCommonMainString0Resources(map)
        _collectCommonMainString1Resources(map)
        _collectCommonMainString2Resources(map)
        _collectCommonMainString3Resources(map)
        _collectCommonMainString4Resources(map)
    }
}

/**
 * Also never filled here; callers must expect a missing key.
 */
internal val Res.allStringArrayResources: MutableMap<String, org.jetbrains.compose.resources.StringArrayResource> by lazy { 
    mutableMapOf<String, org.jetbrains.compose.resources.StringArrayResource>()
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.allPluralStringResources: MutableMap<String, PluralStringResource> by lazy { 
    mutableMapOf<String, PluralStringResource>().also { map -> 
        _collectCommonMainPlurals0Resources(map)
    }
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.allFontResources: MutableMap<String, FontResource> by lazy { 
    mutableMapOf<String, FontResource>().also { map -> 
        _collectCommonMainFont0Resources(map)
    }
}
