/*
 * After the wrapped comparator ties, orders by startMillis. For "post" matches the value is
 * negated, so a finished match starting at 2000 sorts before one starting at 1000.
 */
package com.telvito.widgetstudio

import java.util.Comparator
import kotlin.comparisons.compareValues

// عند التساوي: حسب وقت البداية، والمنتهية منها بالأحدث أولاً.
class SortMatchesStartComparator(private val primary: Comparator<WidgetData.MatchInfo>) : Comparator<WidgetData.MatchInfo> {
    override fun compare(a: WidgetData.MatchInfo, b: WidgetData.MatchInfo): Int {
        val byState = primary.compare(a, b)
        if (byState != 0) return byState
        val aTime = if (a.state == "post") -a.startMillis else a.startMillis
        val bTime = if (b.state == "post") -b.startMillis else b.startMillis
        return compareValues(aTime, bTime)
    }
}
