/*
 * Stand-in for the control server at https://api.mobile-service.example/api/mobile/control
 * (served by Stubs): a JSON document naming the servers under maintenance, from this stub's own
 * list, which a run may change.
 */
package com.gallerio.mobile.stubs

import org.json.JSONArray
import org.json.JSONObject

class ControlStub : StubHost {
    val maintenanceNames = mutableListOf<String>()

    @Synchronized
    fun reset() = maintenanceNames.clear()

    @Synchronized
    override fun answer(request: StubRequest): StubReply =
        if (request.method == "GET" && request.path == "/api/mobile/control") {
            StubReply(200, JSONObject().put("maintenanceNames", JSONArray(maintenanceNames)))
        } else {
            StubReply(404, JSONObject().put("detail", "Не найдено"))
        }
}
