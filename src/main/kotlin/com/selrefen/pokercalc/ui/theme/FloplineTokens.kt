/*
 * Holds the app's fixed design constants: a light and a dark colour palette built as ColorTokens,
 * a table of TypeSpec text roles, and dp scales for spacing, layout breakpoints and corner radii.
 * Nothing here is computed or mutable. Each value is a val on a Kotlin object, so it is created
 * once when that object is first accessed and then shared by every caller. ColorTokens and
 * TypeSpec receive only positional arguments, so each value's role comes solely from its position
 * in the call.
 */
package com.selrefen.pokercalc.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object FloplineTokens {

    /**
     * Each Color takes a 32-bit ARGB literal, so a leading FF means fully opaque; the single entry
     * starting with 8C is the only translucent colour here. Inserting or removing an entry shifts
     * every later colour into the next ColorTokens parameter, so an edit must be made at the same
     * position in dark too.
     */
    val light = ColorTokens(
        Color(0xFFF3F2EE),
        Color(0xFFFFFFFF),
        Color(0xFFEDECE7),
        Color(0xFFE8E7E2),
        Color(0xFFE0DFD9),
        Color(0xFFE9E8E3),
        Color(0xFFDFDED8),
        Color(0xFFE3E2DC),
        Color(0xFFEAE9E4),
        Color(0xFF121417),
        Color(0xFF5B616A),
        Color(0xFFDEDCD5),
        Color(0xFF858A91),
        Color(0xFF353C44),
        Color(0xFFF3F2EE),
        Color(0xFF353C44),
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
        Color(0xFFE8C45A),
        Color(0xFF3A68A0),
        Color(0xFFAE4C39),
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

    /**
     * This palette must follow the same order as light. Its translucent entry has the same value
     * as light's. The seven entries starting two positions after it also match light value for
     * value, so those roles look identical in both themes. The last seven entries form a graded
     * series ending at 0xFFC6F24E, which is the fourth step of light's closing series.
     */
    val dark = ColorTokens(
        Color(0xFF0C0E11),
        Color(0xFF14171B),
        Color(0xFF101317),
        Color(0xFF1B1F24),
        Color(0xFF22272D),
        Color(0xFF15181C),
        Color(0xFF1D2126),
        Color(0xFF1E2329),
        Color(0xFF16191E),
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
        Color(0xFFC9A443),
        Color(0xFF5E92D6),
        Color(0xFFD9775F),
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

    /** Type roles. */
    object Type {
        // Each TypeSpec gets six positional arguments whose meaning is set by TypeSpec's parameter
        // order. titleSm and labelLg pass identical arguments, so they render the same until one
        // of them is changed.
        val titleXl    = TypeSpec(false, 28f, 32f, 600, -0.020f, false)
        val titleLg    = TypeSpec(false, 22f, 28f, 600, -0.0091f, false)
        // titleMd, bodyLg and figureSm share their numeric arguments. bodyLg differs only in the
        // fourth argument (400 against 600), and figureSm differs only in the last flag (true).
        val titleMd    = TypeSpec(false, 16f, 24f, 600, 0f, false)
        val titleSm    = TypeSpec(false, 14f, 20f, 600, 0f, false)
        val bodyLg     = TypeSpec(false, 16f, 24f, 400, 0f, false)
        val bodyMd     = TypeSpec(false, 14f, 20f, 400, 0f, false)
        val bodySm     = TypeSpec(false, 12f, 16f, 400, 0f, false)
        val labelLg    = TypeSpec(false, 14f, 20f, 600, 0f, false)
        val labelMd    = TypeSpec(false, 13f, 16f, 600, 0f, false)
        val labelSection = TypeSpec(false, 13f, 18f, 400, 0f, false)
        val labelBadge = TypeSpec(true, 11f, 16f, 500, 0f, false)
        // The fifth argument is negative for the larger figure roles and shrinks in magnitude down
        // the scale: -0.035, then -0.030, then -0.0227, then 0 at figureSm.
        val figureXl   = TypeSpec(false, 44f, 48f, 600, -0.035f, true)
        val figureLg   = TypeSpec(false, 32f, 36f, 600, -0.030f, true)
        val figureMd   = TypeSpec(false, 22f, 28f, 600, -0.0227f, true)
        val figureSm   = TypeSpec(false, 16f, 24f, 600, 0f, true)
        // Every mono role passes true as both the first and the last argument. labelBadge shares
        // only the first of these.
        val monoField  = TypeSpec(true, 22f, 28f, 400, 0f, true)
        val monoLg     = TypeSpec(true, 14f, 22f, 400, 0f, true)
        val monoMd     = TypeSpec(true, 12f, 16f, 400, 0f, true)
        val monoSm     = TypeSpec(true, 11f, 16f, 400, 0f, true)
        val cardRank   = TypeSpec(false, 21f, 22f, 600, 0f, false)
        val cellLabel  = TypeSpec(false, 12f, 12f, 600, 0f, false)
    }

    /** Spatial scale. All dimensions in dp. */
    object Space {
        /**
         * Base steps are multiples of 4 dp, except xxs at 2 dp.
         */
        val xxs: Dp = 2.dp
        val xs:  Dp = 4.dp
        val sm:  Dp = 8.dp
        val md:  Dp = 12.dp
        val lg:  Dp = 16.dp
        val xl:  Dp = 24.dp
        val xxl: Dp = 32.dp
        val xxxl: Dp = 48.dp

        val gutterPhone:   Dp = 16.dp
        /**
         * Tablet and desktop gutters are separate values that happen to be equal, so changing one
         * does not change the other.
         */
        val gutterTablet:  Dp = 24.dp
        val gutterDesktop: Dp = 24.dp
        val sectionTop:    Dp = 12.dp
        val sectionBottom: Dp = 16.dp

        /**
         * Touch sizes are paired with smaller pointer sizes: 48 against 28 for targets and 48
         * against 32 for rows. controlHeight likewise pairs 44 with controlHeightPointer at 32.
         */
        val touchTarget:    Dp = 48.dp
        val pointerTarget:  Dp = 28.dp
        val rowTouch:       Dp = 48.dp
        val rowPointer:     Dp = 32.dp
        val controlHeight:  Dp = 44.dp
        val segmentHeight:  Dp = 36.dp
        val controlHeightPointer: Dp = 32.dp
        val tabBarHeight:   Dp = 56.dp
        val railWidth:      Dp = 80.dp
        val sidebarWidth:   Dp = 200.dp
        // Pane widths.
        val panePhoneMax:   Dp = 720.dp
        val paneEquityMax:  Dp = 760.dp
        val paneSide:       Dp = 360.dp
        val paneTools:      Dp = 420.dp
        val paneSpot:       Dp = 380.dp
        val paneOutput:     Dp = 400.dp
        // Window-size breakpoints.
        val windowMedium:   Dp = 600.dp
        /**
         * These breakpoints are not in ascending order: windowSidebar, at 1840 dp, is larger than
         * windowWide, at 1720 dp.
         */
        val windowExpanded: Dp = 840.dp
        val windowLarge:    Dp = 1200.dp
        val windowSidebar:  Dp = 1840.dp
        val windowWide:     Dp = 1720.dp

        /**
         * The minimum desktop width equals panePhoneMax at 720 dp and is larger than the 600 dp
         * windowMedium breakpoint.
         */
        val desktopWindowMinWidth:  Dp = 720.dp
        val desktopWindowMinHeight: Dp = 560.dp
    }

    /** Corner radii. */
    object Radius {
        val none: Dp = 0.dp
        val xs:   Dp = 2.dp
        val control: Dp = 8.dp
        val inner:   Dp = 6.dp
        val sheet:   Dp = 12.dp
        /**
         * At 3 dp, card is rounder than xs but less round than inner and control.
         */
        val card:    Dp = 3.dp
        /**
         * Compose corner shapes clamp a corner to half the shape's shorter side, so 9999 dp makes
         * any shape that uses it fully rounded at its ends.
         */
        val full:    Dp = 9999.dp
    }
}
