/*
 * Posts a JSONObject over OkHttp on the calling thread and parses the reply as JSON, using a
 * derived client with its own call timeout.
 */
package com.sysatro.agent

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object Http {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns null on a non-2xx status, an empty object for a missing or unparsable body, and
     * otherwise the parsed object; transport errors propagate from execute.
     */
    fun postJson(client: OkHttpClient, url: String, body: JSONObject, timeoutSeconds: Int): JSONObject? {
        // OkHttp: set per-call timeout
        val c = client.newBuilder().callTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS).build()
        val req = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(JSON))
            .build()
        c.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val s = resp.body?.string() ?: return JSONObject()
            return try { JSONObject(s) } catch (e: Exception) { JSONObject() }
        }
    }
}
