/*
 * Runs a two-argument suspend lambda with a fixed receiver as a coroutine body, keeping its own
 * label state machine. invoke builds a fresh instance through create and starts invokeSuspend;
 * when the block suspends, its resume re-enters invokeSuspend with label 1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure

/** Coroutine body that runs [block] with [receiver] inside a [CoroutineScope]. */
class SuspendBlock(block: Function2<Any?, Continuation<Any?>, Any?>, private val receiver: Any?,  completion: Continuation<Any?>?) :   SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {

    private val block = block as SuspendLambda

    /**
     * State of the body: 0 before the block is called, 1 once it has been started.
     */
    private var label = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return SuspendBlock(block as Function2<Any?, Continuation<Any?>, Any?>, receiver, completion as Continuation<Any?>) as Continuation<Unit>
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? {
        return (create(scope, completion) as SuspendBlock).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any?{
        var result: Any? = result
        val suspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                result.throwOnFailure()
                label = 1
                // Passing this as the continuation makes a suspended block resume into
                // invokeSuspend.
                result = (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, this)
                if (result === suspended) return suspended
            }
            // Resumed value from the block; a failure result is rethrown here.
            1 -> return (result as Result<Any?>).getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return result
    }

}
