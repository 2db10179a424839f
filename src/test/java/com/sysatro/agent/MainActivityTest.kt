package com.sysatro.agent

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("agent_prefs", Context.MODE_PRIVATE)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun opensWithDefaultUrlAndStoresAgentIdOnce() {
        val activity = launch().get()
        assertEquals("https://www.agent-server.example", activity.text(R.id.etServerUrl))
        val id = prefs.getInt("agent_id", 0)
        assertTrue(id in 100_000..999_998)
        launch()
        assertEquals(id, prefs.getInt("agent_id", 0))
    }

    @Test
    fun saveStoresTrimmedValuesAndRefusesEmptyOnes() {
        val activity = launch().get()
        activity.type(R.id.etAgentName, "  ")
        activity.tap(R.id.btnSave)
        assertEquals("Please enter server URL and agent name", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("server_url") || prefs.contains("agent_name"))

        activity.type(R.id.etServerUrl, " http://127.0.0.1:8080/ ")
        activity.type(R.id.etAgentName, " lab-1 ")
        activity.tap(R.id.btnSave)
        assertEquals("http://127.0.0.1:8080", prefs.getString("server_url", null))
        assertEquals("lab-1", prefs.getString("agent_name", null))
    }

    @Test
    fun startWithoutSavedSettingsAsksForThem() {
        launch().get().tap(R.id.btnStart)
        assertEquals("Save config first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startAndStopSendTheirIntentsToAgentService() {
        prefs.edit().putString("server_url", "http://127.0.0.1:8080").putString("agent_name", "lab-1").apply()
        val activity = launch().get()
        activity.tap(R.id.btnStart)
        val start = shadowOf(app).nextStartedService
        assertEquals("com.sysatro.agent.START", start.action)
        assertEquals(AgentService::class.java.name, start.component?.className)
        assertEquals("Status: running", activity.text(R.id.tvStatus))

        activity.sendBroadcast(Intent("com.sysatro.agent.TEST_STATUS").setPackage(app.packageName).putExtra("test_status_text", "Running test: ping"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvRunningTest).visibility)
        activity.tap(R.id.btnStop)
        assertEquals("com.sysatro.agent.STOP", shadowOf(app).nextStartedService.action)
        assertEquals("Status: stopped", activity.text(R.id.tvStatus))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvRunningTest).visibility)
    }

    @Test
    fun heartbeatLineHidesTwoSecondsAfterTheLastMessage() {
        val activity = launch().get()
        val line = activity.findViewById<View>(R.id.tvServerHeartbeat)
        val looper = shadowOf(Looper.getMainLooper())
        activity.sendBroadcast(Intent("com.sysatro.agent.SERVER_MESSAGE").setPackage(app.packageName))
        looper.idleFor(Duration.ofMillis(1500))
        assertEquals(View.VISIBLE, line.visibility)
        activity.sendBroadcast(Intent("com.sysatro.agent.SERVER_MESSAGE").setPackage(app.packageName))
        looper.idleFor(Duration.ofMillis(1500))
        assertEquals(View.VISIBLE, line.visibility)
        looper.idleFor(Duration.ofMillis(600))
        assertEquals(View.GONE, line.visibility)
    }

    @Test
    fun batteryBoxShowsTheSystemStateAndATapAsksForTheExemption() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        val controller = launch()
        val box = controller.get().findViewById<CheckBox>(R.id.cbBatteryOptimization)
        for (exempt in listOf(true, false)) {
            power.setIgnoringBatteryOptimizations(app.packageName, exempt)
            controller.pause().resume()
            assertEquals(exempt, box.isChecked)
        }
        box.performClick()
        assertFalse(box.isChecked)
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.sysatro.agent", request.dataString)
    }
}
