/*
 * Holds two composable lambdas, built once when the object initializes and then handed out through
 * public fields and through getters that read the current field value.
 */
package com.calvarix.android.alerts

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances, keyed by their Compose group keys.
object `ComposableSingletons$AlertConfigurationActivityKt` {
    /**
     * The number is this lambda's group key, false builds it untracked, and the cast exposes it as
     * a plain two-argument function.
     */
    @JvmField
    var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1523432101,
        false,
        `ComposableSingletons$AlertConfigurationActivityKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1900019846,
        false,
        `ComposableSingletons$AlertConfigurationActivityKt$2`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal fun getLambda_1(): Function2<Composer, Int, Unit> = lambda_1

    internal fun getLambda_2(): Function2<Composer, Int, Unit> = lambda_2
}
