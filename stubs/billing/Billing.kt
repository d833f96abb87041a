/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It sells nothing: every
 * purchase query answers unpaid and every purchase flow ends unpaid. Only test code may hand
 * LicenseManager a paid billing of its own.
 */
package com.telvito.widgetstudio.billing

import android.app.Activity
import android.content.Context

open class Billing {
    /** Whether [productId] is owned by this user. */
    open fun isPurchased(context: Context, productId: String): Boolean = false

    /** Runs the purchase flow for [productId]; [onResult] gets whether it is owned afterwards. */
    open fun launchPurchase(activity: Activity, productId: String, onResult: (Boolean) -> Unit) {
        onResult(isPurchased(activity, productId))
    }
}
