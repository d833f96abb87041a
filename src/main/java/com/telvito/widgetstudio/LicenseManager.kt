/*
 * Pro is a purchase, yearly or for life, and its state comes only from the billing service. The
 * answer is kept in memory; isPro(context, true) asks billing again.
 */
package com.telvito.widgetstudio

import android.app.Activity
import android.content.Context
import com.telvito.widgetstudio.billing.Billing

object LicenseManager {

    const val PRODUCT_YEARLY = "pro_yearly"
    const val PRODUCT_LIFETIME = "pro_lifetime"

    /** The designs whose layouts and infos are named pro_*. */
    private val PREMIUM_WIDGETS = setOf("crescent", "obsidian", "aurora", "emerald", "nordic", "cyber")

    internal var billing: Billing = Billing()
        set(value) { field = value; cached = null }

    @Volatile private var cached: Boolean? = null

    fun isPro(context: Context, refresh: Boolean = false): Boolean {
        val known = cached
        if (known != null && !refresh) return known
        val owned = listOf(PRODUCT_YEARLY, PRODUCT_LIFETIME).any { billing.isPurchased(context, it) }
        cached = owned
        return owned
    }

    fun isPremiumWidget(providerKey: String): Boolean = providerKey in PREMIUM_WIDGETS

    /** Starts the purchase of [productId]; [onResult] gets the Pro state after the flow. */
    fun purchase(activity: Activity, productId: String, onResult: (Boolean) -> Unit) {
        billing.launchPurchase(activity, productId) { onResult(isPro(activity, true)) }
    }
}
