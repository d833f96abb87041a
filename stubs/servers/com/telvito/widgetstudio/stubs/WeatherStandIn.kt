/*
 * Stand-in for api.open-meteo.com's forecast: the current temperature, humidity, wind and weather
 * code and today's max/min for the asked latitude, from a small seasonal formula of latitude,
 * date and hour (Egypt: warmer to the south, hottest in late July, coldest before dawn, winter
 * rain on the north coast).
 */
package com.telvito.widgetstudio.stubs

import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object WeatherStandIn {

    fun answer(path: String, query: Map<String, String>): StandIns.Reply? {
        if (path != "/v1/forecast") return null
        val lat = query["latitude"]?.toDoubleOrNull() ?: return null
        val now = ZonedDateTime.now(ZoneId.of(query["timezone"] ?: "Africa/Cairo"))
        val season = cos(2 * PI * (now.dayOfYear - 205) / 365.0)       // 1 in late July, -1 in January
        val mean = 27.0 - (lat - 24.0) * 0.8 + 7.0 * season
        val swing = 6.0 + (31.5 - lat) * 0.3                             // inland south swings more
        val temp = mean - swing * cos(2 * PI * (now.hour - 3) / 24.0)   // low near 03:00, high near 15:00
        val winter = season < -0.5
        val code = when {
            winter && lat > 30.8 -> 61
            winter -> 2
            else -> 0
        }
        val current = JSONObject()
            .put("temperature_2m", (temp * 10).roundToInt() / 10.0)
            .put("relative_humidity_2m", (30 + (lat - 22.0) * 4 - 10 * season).roundToInt())
            .put("wind_speed_10m", (8 + (lat - 22.0) * 1.2).roundToInt().toDouble())
            .put("weather_code", code)
        val daily = JSONObject()
            .put("temperature_2m_max", JSONArray().put(((mean + swing) * 10).roundToInt() / 10.0))
            .put("temperature_2m_min", JSONArray().put(((mean - swing) * 10).roundToInt() / 10.0))
        return StandIns.json(JSONObject().put("latitude", lat).put("current", current).put("daily", daily).toString())
    }
}
