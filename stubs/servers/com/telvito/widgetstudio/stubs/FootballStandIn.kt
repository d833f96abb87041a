/*
 * Stand-in for the football sources: ESPN's soccer scoreboard (site.api.espn.com, per league and
 * date), the Egyptian league's matches-center page (www.yallakora.com), and the team logos
 * (a.espncdn.com, img.yallakora.com), all one placeholder image. It serves the fixtures that the
 * run registers, by league and date, in the shapes that WidgetData parses.
 */
package com.telvito.widgetstudio.stubs

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

object FootballStandIn {

    /** The league key of the Egyptian league page. */
    const val EGYPT = "egy"

    /** [state] is pre, in or post; [kickoff] is Cairo time HH:mm; [clock] the minute while live. */
    data class Fixture(
        val home: String, val away: String, val kickoff: String,
        val state: String = "pre", val homeScore: String? = null, val awayScore: String? = null,
        val clock: String = "",
    )

    private val fixtures = mutableMapOf<Pair<String, LocalDate>, MutableList<Fixture>>()

    private val CAIRO = ZoneId.of("Africa/Cairo")

    @Synchronized
    fun register(league: String, date: LocalDate, fixture: Fixture) {
        fixtures.getOrPut(league to date) { mutableListOf() }.add(fixture)
    }

    @Synchronized
    fun clear() = fixtures.clear()

    @Synchronized
    private fun on(league: String, date: LocalDate): List<Fixture> = fixtures[league to date].orEmpty().toList()

    private fun teamId(name: String) = Integer.toHexString(name.hashCode())

    fun answerEspn(path: String, query: Map<String, String>): StandIns.Reply? {
        val league = Regex("""/apis/site/v2/sports/soccer/([a-z0-9.]+)/scoreboard""").matchEntire(path)
            ?.groupValues?.get(1) ?: return null
        // A request with no dates parameter gets null here, and so a 404, while ESPN's scoreboard
        // answers such a request with the current day's events.
        val date = LocalDate.parse(query["dates"] ?: return null, DateTimeFormatter.BASIC_ISO_DATE)
        val events = JSONArray()
        for (f in on(league, date)) {
            val start = date.atTime(java.time.LocalTime.parse(f.kickoff)).atZone(CAIRO)
                .withZoneSameInstant(ZoneId.of("UTC"))
            fun side(name: String, homeAway: String, score: String?) = JSONObject()
                .put("homeAway", homeAway)
                .put("score", score ?: "")
                .put("team", JSONObject().put("id", teamId(name)).put("displayName", name)
                    .put("shortDisplayName", name)
                    .put("logo", "https://a.espncdn.com/i/teamlogos/soccer/500/${teamId(name)}.png"))
            events.put(JSONObject()
                .put("date", start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'")))
                .put("competitions", JSONArray().put(JSONObject()
                    .put("status", JSONObject().put("displayClock", f.clock)
                        .put("type", JSONObject().put("state", f.state)))
                    .put("competitors", JSONArray()
                        .put(side(f.home, "home", f.homeScore))
                        .put(side(f.away, "away", f.awayScore))))))
        }
        return StandIns.json(JSONObject().put("events", events).toString())
    }

    fun answerYallaKora(path: String, query: Map<String, String>): StandIns.Reply? {
        if (path != "/matches-center") return null
        val cards = on(EGYPT, LocalDate.now(CAIRO)).joinToString("\n") { f ->
            val status = when (f.state) { "pre" -> "لم تبدأ"; "post" -> "انتهت"; else -> f.clock }
            """<div class="matchStatus"> <span>$status</span></div>
<div class="teams teamA"><img src="https://img.yallakora.com/logos/${teamId(f.home)}.png" alt=""><p>${f.home}</p></div>
<div class="MResult"><span class="score">${f.homeScore ?: "-"}</span> <span>-</span> <span class="score">${f.awayScore ?: "-"}</span>
<span class="time">${f.kickoff}</span></div>
<div class="teams teamB"><img src="https://img.yallakora.com/logos/${teamId(f.away)}.png" alt=""><p>${f.away}</p></div>"""
        }
        val html = "<html><body><h1>مركز المباريات</h1>\n" +
            "<div class=\"1 matchCard matchesList\"><h2>الدوري المصري</h2>\n$cards\n</div></body></html>"
        return StandIns.Reply(200, "text/html; charset=utf-8", html.toByteArray())
    }

    fun answerLogo(path: String, query: Map<String, String>): StandIns.Reply? {
        if (!path.endsWith(".png")) return null
        val logo = FootballStandIn::class.java.getResourceAsStream("logo.png")!!.use { it.readBytes() }
        return StandIns.Reply(200, "image/png", logo)
    }
}
