/*
 * Ranks a match 0 when its home or away team is a favourite and 1 otherwise, so ascending order
 * puts favourite matches first. Two favourite matches compare as 0 and fall through to the next
 * comparator.
 */
package com.telvito.widgetstudio

import android.content.Context
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * يقدّم المباريات التي يشارك فيها فريق مفضّل على غيرها.
 */
class SortMatchesFavoriteComparator(private val context: Context) : Comparator<WidgetData.MatchInfo> {
    override fun compare(a: WidgetData.MatchInfo, b: WidgetData.MatchInfo): Int {
        val aFav = if (WidgetData.isFav(context, a.home) || WidgetData.isFav(context, a.away)) 0 else 1
        val bFav = if (WidgetData.isFav(context, b.home) || WidgetData.isFav(context, b.away)) 0 else 1
        return compareValues(aFav, bFav)
    }
}
