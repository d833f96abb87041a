/*
 * Stores widget settings in one private SharedPreferences file and derives the scale factor and
 * background mode each widget is drawn with. The key builders combine the provider key and, for
 * per-widget values, the app widget id into key names. The readers fall back from the widget's own
 * value to the provider default, then to a global or fixed default. Size and background readers
 * check the Pro license first, so free installs always get 1.0 and "opaque" whatever is stored.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.content.SharedPreferences

/**
 * مفاتيح الإعدادات الموحّدة لألواح الودجت.
 *
 * أولويات المقياس (تُضرب معاً):
 *   1) مقياس المزوّد الافتراضي   size_<p>_default  (افتراضي: widget_size العام)
 *   2) تعديل هذا الودجت فقط       size_<p>_<id>
 *   3) تعويض المقياس التلقائي    adaptive_<p>_<id>
 * وكل ذلك يُقص إلى سقف [0.5 .. 1.4] في [effectiveFactor].
 */
object NewWidgetPrefs {

    /**
     * Every reader opens the same "glass_widget" file, so all of them see values written under
     * these keys anywhere in the app.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("glass_widget", Context.MODE_PRIVATE)

    // --- أسماء المفاتيح ---
    fun defaultSizeKey(providerKey: String) = "size_${providerKey}_default"
    /**
     * For example, provider "nordic" and widget id 42 give "size_nordic_42", and the default key
     * gives "size_nordic_default".
     */
    fun instanceSizeKey(providerKey: String, appWidgetId: Int) = "size_${providerKey}_$appWidgetId"
    fun adaptiveKey(providerKey: String, appWidgetId: Int) = "adaptive_${providerKey}_$appWidgetId"
    fun heightKey(providerKey: String, appWidgetId: Int) = "height_${providerKey}_$appWidgetId"
    fun widthKey(providerKey: String, appWidgetId: Int) = "width_${providerKey}_$appWidgetId"
    fun bgDefaultKey(providerKey: String) = "bg_${providerKey}_default"
    fun bgKey(providerKey: String, appWidgetId: Int) = "bg_${providerKey}_$appWidgetId"

    /**
     * وضع خلفية المزوّد الافتراضي:
     *  - "opaque" = خلفية كاملة (الوحيدة المتاحة في المجاني)
     *  - "transparent" = شبه شفافة (Pro فقط؛ الهلال crescent صلبة افتراضياً)
     */
    fun bgDefaultMode(context: Context, providerKey: String): String {
        // الخلفية الشفافة ميزة Pro: المجاني يرى دائماً الخلفية الكاملة.
        if (!LicenseManager.isPro(context)) return "opaque"
        // This is the Pro default when nothing is stored: crescent is opaque and every other
        // provider is transparent.
        val def = if (providerKey == "crescent") "opaque" else "transparent"
        return prefs(context).getString(bgDefaultKey(providerKey), def) ?: def
    }

    /**
     * For Pro users the lookup goes to the widget's own key, then to bgDefaultMode; the trailing
     * "transparent" applies only if getString returns null.
     */
    fun bgMode(context: Context, providerKey: String, appWidgetId: Int): String {
        if (!LicenseManager.isPro(context)) return "opaque"
        return prefs(context).getString(
            bgKey(providerKey, appWidgetId),
            bgDefaultMode(context, providerKey)
        ) ?: "transparent"
    }

    /** مقياس المزوّد الافتراضي (ميزة Pro؛ المجاني دائماً 1.0). */
    fun providerFactor(context: Context, providerKey: String): Float {
        // تخصيص المقاس ميزة Pro: الإصدار المجاني بحجمه الأصلي دائماً.
        if (!LicenseManager.isPro(context)) return 1.0f
        val p = prefs(context)
        // Nested fallback: the provider default is used first, then the global "widget_size", then
        // 1.0.
        return p.getFloat(defaultSizeKey(providerKey), p.getFloat("widget_size", 1.0f))
    }

    /** المقياس النهائي المُطبَّق = مقياس هذا الودجت (Pro فقط) × تكيّف تلقائي. */
    fun effectiveFactor(context: Context, providerKey: String, appWidgetId: Int): Float {
        val p = prefs(context)
        val inst = if (LicenseManager.isPro(context))
            // If the widget has no size of its own, it inherits providerFactor, so changing the
            // provider default affects every widget without its own value.
            p.getFloat(instanceSizeKey(providerKey, appWidgetId), providerFactor(context, providerKey))
        else 1.0f
        // The adaptive compensation is read for free users too, so only this part of scaling
        // applies without Pro.
        val adapt = p.getFloat(adaptiveKey(providerKey, appWidgetId), 1.0f)
        // For example, 1.2 × 1.3 = 1.56 is clamped to 1.4, and 0.6 × 0.7 = 0.42 is raised to 0.5.
        return (inst * adapt).coerceIn(0.5f, 1.4f)
    }
}
