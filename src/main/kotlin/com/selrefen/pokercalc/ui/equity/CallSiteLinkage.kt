/*
 * Caches the result of linking a call site or bootstrap handle in a shared two-slot array, so each
 * slot is resolved once and later callers see the same value or the same error. keep fills a slot
 * only while it is empty, so a losing racer adopts the winner's entry. site and constant run a
 * bootstrap handle, check its result and wrap any non-Error failure in BootstrapMethodError.
 */
package com.selrefen.pokercalc.ui.equity

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

// Holds a linked value or the error met while linking it; get returns the value or throws that error.
internal class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {

    /**
     * A stored error is rethrown on every call, so a failed link is never retried.
     */
    fun get(): Any? {
        error?.let { throw it }
        return value
    }

    companion object {

        /**
         * EquityScreenKt uses slot 0 for the type-switch call site and slot 1 for the typeSwitch
         * bootstrap handle.
         */
        val cells = AtomicReferenceArray<CallSiteLinkage?>(2)

        /**
         * If another thread filled the cell first, the compare-and-set fails and the entry already
         * stored is returned instead of the new one.
         */
        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage? =
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                .let { cells.get(cell) }

        /** Жорстка перевірка BootstrapMethodError-контракту: CallSite і тип таргету = arguments[2] */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            (bootstrap.invokeWithArguments(*arguments) as? CallSite ?: throw ClassCastException()).also { made ->
                if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
            }
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            // Errors pass through unchanged; any other throwable, including the ClassCastException
            // and WrongMethodTypeException thrown above, is wrapped.
            throw BootstrapMethodError(thrown)
        }

        /** Жорстка перевірка BootstrapMethodError-контракту: константу знімає rebox у очікуваний JVM-тип */
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            bootstrap.type().let {
                if (it.parameterCount() < 2 || it.parameterType(0) != MethodHandles.Lookup::class.java)
                    throw BootstrapMethodError()
            }
            // arguments[2] is the expected type, and the identity handle for that type casts or
            // unboxes the bootstrap's result to it, throwing if the result does not fit.
            MethodHandles.identity(arguments[2] as Class<*>

            ).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise a
         * NoSuchMethodException, for example, becomes a NoSuchMethodError with the same message,
         * and any other kind becomes an IncompatibleClassChangeError.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError =
            thrown.cause as? LinkageError ?: thrown.let {
                IncompatibleClassChangeError(it.message)
                    .let { error ->
                        when (it) {
                            is IllegalAccessException -> IllegalAccessError(it.message)
                            is NoSuchMethodException -> NoSuchMethodError(it.message)
                            is NoSuchFieldException -> NoSuchFieldError(it.message)
                            else -> error
                        }
                    }
                    .apply { initCause(thrown.cause ?: thrown) }
            }

        /**
         * The unchecked cast lets a checked throwable escape without being declared, and the call
         * always throws. The RuntimeException return type only makes "throw pass(...)" compile.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw (thrown as T)

    }
}
