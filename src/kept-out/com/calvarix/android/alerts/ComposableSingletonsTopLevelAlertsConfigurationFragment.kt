/*
 * Holds two composable lambdas that run with a RowScope receiver, built once when the object
 * initializes and handed out through public fields and getters that read the current field value.
 */
package com.calvarix.android.alerts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances, keyed by their Compose group keys.
object `ComposableSingletons$TopLevelAlertsConfigurationFragmentKt` {
    /**
     * The number is this lambda's group key, false builds it untracked, and the cast exposes it as
     * a function of RowScope, Composer and Int.
     */
    @JvmField
    var lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -659696975,
        false,
        `ComposableSingletons$TopLevelAlertsConfigurationFragmentKt$1`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1183826720,
        false,
        `ComposableSingletons$TopLevelAlertsConfigurationFragmentKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal fun getLambda_1(): Function3<RowScope, Composer, Int, Unit> = lambda_1

    internal fun getLambda_2(): Function3<RowScope, Composer, Int, Unit> = lambda_2
}
