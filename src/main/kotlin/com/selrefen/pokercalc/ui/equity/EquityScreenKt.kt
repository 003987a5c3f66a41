/*
 * Draws small status pieces and sorts a value into one of three Slot subtypes through a
 * type-switch call site that is bound on first use. slotTypeSwitch gets the typeSwitch bootstrap
 * from typeSwitchBootstrap, then builds the call site and caches it in CallSiteLinkage cell 0. The
 * bootstrap handle is cached in cell 1. Both functions cache a link failure in place of the
 * result, so every later call rethrows it.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.runtime.SwitchBootstraps

// Swaps plain spaces for no-break spaces so a label stays on one line.
private fun noBreakSpaces(text: String): CharSequence = text.replace(' ', '\u00a0')

// Draws a 1 dp rule in the given color along the top edge.
private fun DrawScope.drawStatusRule(ink: Color) {
    // 1 dp is converted to pixels at the current density, and the width stays the full width of
    // the draw area.
    drawRect(ink, size = size.copy(height = 1.dp.toPx()))
}

// Type switch over Slot.Board, Slot.Hole and Slot.Dead, linked on first use.
private fun slotTypeSwitch(value: Any?, restart: Int): Int {
    var linked = CallSiteLinkage.cells.get(0)
    if (linked == null) {
        linked = try {
            // The arguments follow the bootstrap order: lookup, name, call type, then the case
            // classes. The new call site's target type must equal switchType(), or site throws.
            CallSiteLinkage.keep(
                0,
                CallSiteLinkage.site(
                    typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", switchType(),
                    Slot.Board::class.java, Slot.Hole::class.java, Slot.Dead::class.java,
                ),
                null,
            )
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(0, null, error)
        }
    }
    try {
        // SwitchBootstraps.typeSwitch returns the index of the first matching case at or after
        // restart. Here that is 0 for Board, 1 for Hole and 2 for Dead, with -1 for null and 3
        // when nothing matches.
        return (linked!!.get() as CallSite).target.invokeExact(value, restart) as Int
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
    }
}

// Looks up SwitchBootstraps.typeSwitch once and keeps the handle or the failure.
private fun typeSwitchBootstrap(): MethodHandle {
    var linked = CallSiteLinkage.cells.get(1)
    if (linked == null) {
        linked = try {
            CallSiteLinkage.keep(
                1,
                MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()),
                null,
            )
        } catch (error: ReflectiveOperationException) {
            // Reflective lookup failures are turned into linkage errors so they can be cached like
            // any other link failure.
            CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(1, null, error)
        }
    }
    return linked!!.get() as MethodHandle
}

/**
 * Matches typeSwitch's signature: it takes a Lookup, a String, a MethodType and an Object array,
 * and returns a CallSite.
 */
private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java,
        Array<Any>::class.java,
    )
    return MethodType.methodType(CallSite::class.java, parameters)
}

/**
 * Takes an Object and an int and returns an int: the value to classify, then the case index to
 * resume from.
 */
private fun switchType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Int::class.javaPrimitiveType!!)
    return MethodType.methodType(Int::class.javaPrimitiveType, parameters)
}
