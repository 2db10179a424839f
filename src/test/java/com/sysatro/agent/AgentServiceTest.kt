package com.sysatro.agent

import android.content.Context
import android.content.Intent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AgentServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val service = Robolectric.buildService(AgentService::class.java).create()

    @Before
    fun setUp() {
        server.start()
        app.getSharedPreferences("agent_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", server.url("/").toString().trimEnd('/'))
            .putString("agent_name", "lab-1")
            .putInt("agent_id", 123456)
            .apply()
    }

    @After
    fun tearDown() {
        send("com.sysatro.agent.STOP")
        server.shutdown()
    }

    private fun send(action: String) = service.withIntent(Intent(action)).startCommand(0, 1)
    private fun answer(json: String) = server.enqueue(MockResponse().setBody(json))
    private fun take(): RecordedRequest = server.takeRequest(10, TimeUnit.SECONDS)!!
    private fun RecordedRequest.json() = JSONObject(body.readUtf8())
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    @Test
    fun startRunsInTheForegroundAndSendsOneLoopOfHeartbeats() {
        answer("{}")
        send("com.sysatro.agent.START")
        send("com.sysatro.agent.START")
        assertEquals(R.drawable.ic_stat_agent, shadowOf(service.get()).lastForegroundNotification.smallIcon.resId)
        val heartbeat = take()
        assertEquals("/heartbeat", heartbeat.path)
        val body = heartbeat.json()
        assertEquals(123456, body.getInt("agent_id"))
        assertEquals("lab-1", body.getString("agent_name"))
        assertEquals(JSONArray(IpUtils.ipv4Addresses()).toString(), body.getJSONArray("ips").toString())
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        assertEquals(app.packageName, broadcasts("com.sysatro.agent.SERVER_MESSAGE").single().`package`)
    }

    @Test
    fun aCommandRunsAndItsOutputIsPostedBack() {
        answer("""{"command_id": "7", "command": "ping -c 1 127.0.0.1", "timeout": 30}""")
        answer("{}")
        send("com.sysatro.agent.START")
        take()
        val result = take()
        assertEquals("/result", result.path)
        val body = result.json()
        assertEquals("7", body.getString("command_id"))
        assertTrue(body.getJSONArray("output").toString(), body.getJSONArray("output").toString().contains("1 packets transmitted, 1 received"))
        val status = broadcasts("com.sysatro.agent.TEST_STATUS").map { it.getStringExtra("test_status_text") }
        assertEquals(listOf("Running test: ping -c 1 127.0.0.1", null), status)
    }

    @Test
    fun aRefusedCommandIsNotRunAndReportsTheError() {
        answer("""{"command_id": "8", "command": "rm -rf /"}""")
        answer("{}")
        send("com.sysatro.agent.START")
        take()
        assertEquals("[\"Error: Command not recognized\"]", take().json().getJSONArray("output").toString())
        assertTrue(broadcasts("com.sysatro.agent.TEST_STATUS").isEmpty())
    }

    @Test
    fun stopEndsTheLoopAndTheService() {
        answer("{}")
        send("com.sysatro.agent.START")
        take()
        send("com.sysatro.agent.STOP")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertNull(server.takeRequest(AgentService.HEARTBEAT_INTERVAL_SEC + 1L, TimeUnit.SECONDS))
    }
}
