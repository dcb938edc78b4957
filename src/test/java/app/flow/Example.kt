/*
 * Wraps suspend lambdas that have their own receivers in SuspendBlock, passes them to coroutine
 * builders expecting a CoroutineScope receiver, and prints each result.
 */
@file:Suppress("UNCHECKED_CAST")

package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.Continuation

fun main() {
    val greet: suspend String.() -> Any? = { "hello, $this" }
    val twice: suspend Int.() -> Any? = { delay(10); this * 2 }
    // The lambda still sees the given receiver, here "world", as this.
    val greeting = SuspendBlock(greet as Function2<Any?, Continuation<Any?>, Any?>, "world", null)
    val doubled = SuspendBlock(twice as Function2<Any?, Continuation<Any?>, Any?>, 21, null)
    println(runBlocking(block = greeting as suspend CoroutineScope.() -> Any?))
    println(runBlocking { async(block = doubled as suspend CoroutineScope.() -> Any?).await() })
}
