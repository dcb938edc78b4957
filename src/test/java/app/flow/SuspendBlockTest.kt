/*
 * Checks that SuspendBlock runs a suspend lambda against the receiver it was given, both through
 * runBlocking and when invoked directly with a continuation that records the final result.
 */
@file:Suppress("UNCHECKED_CAST")

package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SuspendBlockTest {
    private val scope = CoroutineScope(EmptyCoroutineContext)
    private var received: Result<Any?>? = null
    /**
     * Holds the result a suspended block later completes with.
     */
    private val completion = Continuation<Any?>(EmptyCoroutineContext) { received = it }

    private fun <R> block(receiver: R, body: suspend R.() -> Any?) =
        SuspendBlock(body as Function2<Any?, Continuation<Any?>, Any?>, receiver, null)

    private fun <R> run(receiver: R, body: suspend R.() -> Any?) =
        runBlocking(block = block(receiver, body) as suspend CoroutineScope.() -> Any?)

    @Test
    fun runsThroughBuilderWithItsReceiver() {
        assertEquals("hello, world", run("world") { "hello, $this" })
    }

    @Test
    fun invokeReturnsValueOrSuspendsAndCompletesLater() {
        // A block that never suspends returns its value, 1 + 2 = 3, straight from invoke.
        assertEquals(3, block(1) { this + 2 }.invoke(scope, completion))
        var resume: Continuation<Int>? = null
        val suspending = block(20) { this + suspendCoroutine<Int> { resume = it } }
        // This block parks in suspendCoroutine, so invoke returns the marker and 20 + 22 = 42
        // arrives later through completion.
        assertEquals(COROUTINE_SUSPENDED, suspending.invoke(scope, completion))
        resume!!.resume(22)
        assertEquals(Result.success(42), received)
    }

    @Test
    fun suspendedBlockResumesWithPlainValueOrFailure() {
        assertEquals(42, run(21) { yield(); this * 2 })
        // A failure after yield surfaces through runBlocking, while one thrown before any
        // suspension escapes directly from invoke.
        assertFailsWith<IllegalStateException> { run(0) { yield(); error("late") } }
        assertFailsWith<IllegalStateException> { block(0) { error("early") }.invoke(scope, completion) }
    }
}
