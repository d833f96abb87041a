/*
 * Stand-in for the update descriptor at UpdateChecker.VERSION_JSON_URL: it serves the version.json
 * that the run sets, and 404 while none is set.
 */
package com.telvito.widgetstudio.stubs

object UpdateStandIn {

    @Volatile var versionJson: String? = null

    fun answer(path: String, query: Map<String, String>): StandIns.Reply? =
        if (path == "/widget/version.json") versionJson?.let { StandIns.json(it) } else null
}
