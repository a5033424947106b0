/*
 * Holds the resume state of the owner's suspend body: a label, the last resumed value and an extra
 * slot. On resume, invokeSuspend passes itself and the raw result through invokeDispatch to
 * dispatch. dispatch stores the result, sets the label's sign bit and calls
 * SuspendOwner.runSuspend with the owner, null and this continuation. A companion counter picks
 * which branch does this.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jallelor.sdk.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Wraps the caller's completion continuation; the cast lets ContinuationImpl accept a continuation
 * of unknown type.
 */
class SuspendStateContinuation(
    private val owner: SuspendOwner,
    completion: Continuation<*>?
) : ContinuationImpl(completion as Continuation<Any?>?) {
    @JvmField internal var l0: Any? = null
    @JvmField internal var label: Int = 0
    @JvmField internal var result: Any? = null

    companion object {
        /**
         * Read only as finallyFlag plus 11 to pick a branch in dispatch; packageFlag receives that
         * sum modulo 128.
         */
        private var finallyFlag: Int = 1
        private var packageFlag: Int = 0

        @JvmStatic
        fun invokeDispatch(args: Array<Any?>, key: Int, keyComplement: Int, identity: Int): Any? {
            return dispatch(args)
        }

        private fun dispatch(SuspendStateContinuationInvokeSuspend: Array<Any?>): Any? {
            val `object`: SuspendStateContinuation = SuspendStateContinuationInvokeSuspend[0] as SuspendStateContinuation
            `object`.result = SuspendStateContinuationInvokeSuspend[1]
            val object2: Int = `object`.label
            // With finallyFlag at 1, i is 12, packageFlag becomes 12 and j is 0, so the else
            // branch runs.
            var i: Int = finallyFlag + 11
            packageFlag = i % 128
            val j: Int = i % 2
            // Both branches set the sign bit of label before resuming the owner's suspend body
            return when {
                j != 0 -> {
                    val object3: Int = object2 xor Int.MIN_VALUE
                    `object`.label = Int.MIN_VALUE and object2 or object3
                    val suspendOwner: SuspendOwner = `object`.owner
                    val dispatched: Any? = SuspendOwner.runSuspend(
                        arrayOf<Any?>(suspendOwner, null, `object`),
                        129590904,
                        -129590904,
                        System.identityHashCode(suspendOwner)
                    )
                    i = 71 / 0
                    dispatched
                }
                else -> {
                    // object5 is label with its sign bit flipped and object7 keeps the original
                    // sign bit; OR-ing them sets the sign bit either way, e.g. label 2 becomes
                    // 0x80000002.
                    val object5: Int = Int.MAX_VALUE and object2 or (object2.inv() and Int.MIN_VALUE)
                    val object7: Int = Int.MIN_VALUE and object2
                    `object`.label = object5 and object7 or (object5 xor object7)
                    val suspendOwner2: SuspendOwner = `object`.owner
                    SuspendOwner.runSuspend(
                        arrayOf<Any?>(suspendOwner2, null, `object`),
                        129590904,
                        -129590904,
                        System.identityHashCode(suspendOwner2)
                    )
                }
            }
        }
    }

    /**
     * Resumed by the coroutine machinery; Result.value, either the success value or its failure
     * wrapper, goes unboxed into args[1] and ends up in result.
     */
    public override fun invokeSuspend(`object`: Result<Any?>): Any? {
        return invokeDispatch(
            arrayOf<Any?>(this, `object`.value),
            1133915856,
            -1133915856,
            System.identityHashCode(this)
        )
    }
}
