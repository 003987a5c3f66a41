/*
 * Holds fixed design values as singletons: two ColorTokens palettes for the light and dark themes,
 * spacing and sizing dimensions in dp, corner radii, and TypeSpec typography roles. Nothing here
 * computes or changes; each object is initialized on first access and is then only read. Both
 * palettes pass their colors by position, so a change to the ColorTokens parameter order moves
 * every color into a different role unless both lists are reordered the same way.
 */
package com.selrefen.pokercalc.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Raw design-token values: colors, typography, spacing and radii.
 */
object FloplineTokens {

    // -------------------- Colors: light --------------------
    // Arguments follow the ColorTokens constructor order.
    val light = ColorTokens(
        Color(0xFFF3F2EE),
        Color(0xFFFFFFFF),
        Color(0xFFEDECE7),
        Color(0xFFE8E7E2),
        Color(0xFFE0DFD9),
        Color(0xFFE9E8E3),
        Color(0xFFDFDED8),
        Color(0xFF121417),
        Color(0xFF5B616A),
        Color(0xFFDEDCD5),
        Color(0xFF858A91),
        Color(0xFF121417),
        Color(0xFFF3F2EE),
        Color(0xFF121417),
        Color(0xFFF3F2EE),
        Color(0xFFC6F24E),
        Color(0xFF121417),
        Color(0xFF121417),
        Color(0xFF121417),
        Color(0xFFF3F2EE),
        Color(0x8C0C0E11),
        Color(0xFF237A36),
        Color(0xFFC92A2A),
        Color(0xFFF4F2EC),
        Color(0xFFD5D2C9),
        Color(0xFF1B1B1B),
        Color(0xFF2B8A3E),
        Color(0xFF1C64F2),
        Color(0xFFD9302C),
        Color(0xFF16181B),
        Color(0xFF4D7C0F),
        Color(0xFF0B74A8),
        Color(0xFFD9480F),
        Color(0xFF6741D9),
        Color(0xFFB7791F),
        Color(0xFF0F8A6F),
        Color(0xFFC2255C),
        Color(0xFF1C64F2),
        Color(0xFF8C6D1F),
        Color(0xFF2F855A),
        Color(0xFFC92A2A),
        Color(0xFF6741D9),
        Color(0xFF1C64F2),
        Color(0xFF2B8A3E),
        Color(0xFF82B53B),
        Color(0xFFE0A100),
        Color(0xFFD9302C),
        Color(0xFFC6F24E),
        Color(0xFF9C9E9A),
        Color(0xFFECEBE6),
        Color(0xFFE4E3DD),
        Color(0xFFDBDAD4),
        Color(0xFFD3D2CB),
        Color(0xFFE6F4B4),
        Color(0xFFDBF392),
        Color(0xFFD1F370),
        Color(0xFFC6F24E),
        Color(0xFFA9D53E),
        Color(0xFF8BB72F),
        Color(0xFF6E9A1F),
    )

    // -------------------- Colors: dark --------------------
    val dark = ColorTokens(
        Color(0xFF0C0E11),
        Color(0xFF14171B),
        Color(0xFF101317),
        Color(0xFF1B1F24),
        Color(0xFF22272D),
        Color(0xFF15181C),
        Color(0xFF1D2126),
        Color(0xFFE7E9EC),
        Color(0xFF8C939D),
        Color(0xFF242930),
        Color(0xFF5E6670),
        Color(0xFFE7E9EC),
        Color(0xFF121417),
        Color(0xFF343B44),
        Color(0xFFE7E9EC),
        Color(0xFFC6F24E),
        Color(0xFF121417),
        Color(0xFFC6F24E),
        Color(0xFFE7E9EC),
        Color(0xFF121417),
        Color(0x8C0C0E11),
        Color(0xFF7CE38B),
        Color(0xFFFF6B6B),
        Color(0xFFF4F2EC),
        Color(0xFFD5D2C9),
        Color(0xFF1B1B1B),
        Color(0xFF2B8A3E),
        Color(0xFF1C64F2),
        Color(0xFFD9302C),
        Color(0xFF16181B),
        Color(0xFFC6F24E),
        Color(0xFF4CC9F0),
        Color(0xFFFF7A6B),
        Color(0xFFB39DFF),
        Color(0xFFFFC24B),
        Color(0xFF3DDBB4),
        Color(0xFFFF8AC2),
        Color(0xFF7FB4FF),
        Color(0xFFD9C58B),
        Color(0xFF9AE6B4),
        Color(0xFFFF7A6B),
        Color(0xFFB39DFF),
        Color(0xFF7FB4FF),
        Color(0xFF6BD47A),
        Color(0xFFB8E07A),
        Color(0xFFFFC24B),
        Color(0xFFFF6B6B),
        Color(0xFFC6F24E),
        Color(0xFF9C9E9A),
        Color(0xFF13161A),
        Color(0xFF1B1F24),
        Color(0xFF22272D),
        Color(0xFF2A3037),
        Color(0xFF7F9A3B),
        Color(0xFF8BA93E),
        Color(0xFF97B741),
        Color(0xFFA2C644),
        Color(0xFFAED548),
        Color(0xFFBAE34B),
        Color(0xFFC6F24E),
    )

    // -------------------- Spacing (dp) --------------------
    object Space {
        // The base scale runs 2, 4, 8, 12, 16, 24, 32, 48; every step from xs upward is a multiple
        // of 4 dp.
        val xxs = 2.dp
        val xs = 4.dp
        val sm = 8.dp
        val md = 12.dp
        val lg = 16.dp
        val xl = 24.dp
        val xxl = 32.dp
        val xxxl = 48.dp

        // Phone gutters equal lg (16 dp), while tablet and desktop both equal xl (24 dp).
        val gutterPhone = 16.dp
        val gutterTablet = 24.dp
        val gutterDesktop = 24.dp

        val sectionTop = 12.dp
        val sectionBottom = 16.dp

        // Touch targets
        val touchTarget = 48.dp
        // Pointer targets are 20 dp smaller than touchTarget (28 vs 48); touchTarget also equals
        // xxxl and rowTouch.
        val pointerTarget = 28.dp

        // Rows
        val rowTouch = 48.dp
        // rowPointer (32 dp) matches controlHeightPointer and xxl, so pointer rows and pointer
        // controls share one height.
        val rowPointer = 32.dp

        // controlHeight is 4 dp (one xs) below the 48 dp touch target, and segmentHeight is a
        // further 8 dp (sm) lower.
        val controlHeight = 44.dp
        val segmentHeight = 36.dp
        val controlHeightPointer = 32.dp

        // railWidth and sidebarWidth are fixed widths, 80 and 200 dp.
        val tabBarHeight = 56.dp
        val railWidth = 80.dp
        val sidebarWidth = 200.dp

        // Pane caps
        val panePhoneMax = 720.dp
        // paneEquityMax is 40 dp wider than panePhoneMax; paneSide plus paneTools totals 780 dp.
        val paneEquityMax = 760.dp
        val paneSide = 360.dp
        val paneTools = 420.dp

        // Window breakpoints ascend 600 < 840 < 1200 < 1360 dp.
        val windowMedium = 600.dp
        val windowExpanded = 840.dp
        val windowLarge = 1200.dp
        val windowSidebar = 1360.dp

        // The desktop minimum width of 720 dp equals panePhoneMax and falls between windowMedium
        // and windowExpanded.
        val desktopWindowMinWidth = 720.dp
        val desktopWindowMinHeight = 560.dp
    }

    // -------------------- Radii (dp) --------------------
    object Radius {
        /**
         * full (9999 dp) is larger than every other dimension in this file, the largest of which
         * is windowSidebar at 1360 dp.
         */
        val none = 0.dp
        val xs = 2.dp
        val card = 3.dp
        val full = 9999.dp
    }

    // -------------------- Typography --------------------
    /**
     * Typography roles, given in the TypeSpec constructor order:
     * flag, font size (sp), line height (sp), weight, letter spacing (em), mono.
     */
    object Type {
        // Page / hero titles
        val titleXl = TypeSpec(false, 28f, 32f, 600, -0.02f, false)
        /**
         * Letter spacing is in em, so it scales with font size: titleXl gives 28 × -0.02 ≈ -0.56
         * sp and titleLg gives 22 × -0.0091 ≈ -0.2 sp.
         */
        val titleLg = TypeSpec(false, 22f, 28f, 600, -0.0091f, false)
        val titleMd = TypeSpec(false, 16f, 24f, 600, 0f, false)
        val titleSm = TypeSpec(false, 14f, 20f, 600, 0f, false)
        // Body & labels
        val bodyLg = TypeSpec(false, 16f, 24f, 400, 0f, false)
        /**
         * Body roles use weight 400; label roles use weight 600, except labelSection (400) and
         * labelBadge (500).
         */
        val bodyMd = TypeSpec(false, 14f, 20f, 400, 0f, false)
        val bodySm = TypeSpec(false, 12f, 16f, 400, 0f, false)
        val labelLg = TypeSpec(false, 14f, 20f, 600, 0f, false)
        val labelMd = TypeSpec(false, 13f, 16f, 600, 0f, false)
        /**
         * labelSection and labelBadge are the only body or label roles with the first flag set
         * true. Like bodySm, both use a 16 sp line height.
         */
        val labelSection = TypeSpec(true, 12f, 16f, 400, 0f, false)
        val labelBadge = TypeSpec(true, 11f, 16f, 500, 0f, false)
        // Meter / hero numerals
        val figureXl = TypeSpec(false, 44f, 48f, 600, -0.035f, true)
        /**
         * Figure roles tighten spacing as size grows: figureXl gives 44 × -0.035 = -1.54 sp,
         * figureLg 32 × -0.03 = -0.96 sp, figureMd 22 × -0.0227 ≈ -0.5 sp, and figureSm none.
         */
        val figureLg = TypeSpec(false, 32f, 36f, 600, -0.03f, true)
        val figureMd = TypeSpec(false, 22f, 28f, 600, -0.0227f, true)
        val figureSm = TypeSpec(false, 16f, 24f, 600, 0f, true)
        // Mono fields / chips
        val monoField = TypeSpec(true, 22f, 28f, 400, 0f, true)
        /**
         * Every mono role sets both booleans true. monoField shares figureMd's 22/28 size at
         * weight 400 instead of 600.
         */
        val monoLg = TypeSpec(true, 14f, 22f, 400, 0f, true)
        val monoMd = TypeSpec(true, 12f, 16f, 400, 0f, true)
        val monoSm = TypeSpec(true, 11f, 16f, 400, 0f, true)
        // Special
        val cardRank = TypeSpec(false, 21f, 22f, 600, 0f, false)
        /**
         * cellLabel's line height equals its 12 sp size, and cardRank's 22 sp is only 1 sp above
         * its 21 sp size, so both leave almost no leading.
         */
        val cellLabel = TypeSpec(false, 12f, 12f, 600, 0f, false)
    }
}
