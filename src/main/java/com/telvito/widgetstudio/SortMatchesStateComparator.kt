/*
 * Consults the wrapped comparator first and returns its result unless it is zero. For example, two
 * favourite matches, one "in" and one "post", order the "in" match first, and any unknown state
 * ranks last.
 */
package com.telvito.widgetstudio

import java.util.Comparator
import kotlin.comparisons.compareValues

// عند التساوي: المباريات الجارية أولاً، ثم القادمة، ثم البقية.
class SortMatchesStateComparator(private val primary: Comparator<WidgetData.MatchInfo>) : Comparator<WidgetData.MatchInfo> {
    override fun compare(a: WidgetData.MatchInfo, b: WidgetData.MatchInfo): Int {
        val favourite = primary.compare(a, b)
        if (favourite != 0) return favourite
        val aState = when (a.state) { "in" -> 0; "pre" -> 1; else -> 2 }
        val bState = when (b.state) { "in" -> 0; "pre" -> 1; else -> 2 }
        return compareValues(aState, bState)
    }
}
