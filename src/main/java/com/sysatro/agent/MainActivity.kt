/*
 * Lets the user set a server URL and agent name, keeps them in private preferences with a random
 * agent id, and starts or stops AgentService through action intents. Start only proceeds once both
 * values have been saved, since it reads preferences rather than the text fields. While the screen
 * is visible, two non-exported receivers turn service broadcasts into UI: a server message flashes
 * the heartbeat label for two seconds, and a test status updates or hides the running-test label.
 * The battery checkbox always mirrors the real exemption state and opens the system settings when
 * tapped.
 */
package com.sysatro.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlin.random.Random

class MainActivity : AppCompatActivity() {

    private val prefs by lazy { getSharedPreferences("agent_prefs", MODE_PRIVATE) }
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by showServerHeartbeat and cancelled there and in onStop, so only the newest
     * heartbeat decides when the label disappears.
     */
    private val hideHeartbeatIndicator = Runnable {
        findViewById<TextView>(R.id.tvServerHeartbeat).visibility = View.GONE
    }
    private val serverMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.sysatro.agent.SERVER_MESSAGE") {
                showServerHeartbeat()
            }
        }
    }
    /**
     * A null or missing extra reaches updateRunningTestStatus as null, which hides the label.
     */
    private val testStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.sysatro.agent.TEST_STATUS") {
                updateRunningTestStatus(intent.getStringExtra("test_status_text"))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val etServer = findViewById<EditText>(R.id.etServerUrl)
        val etName = findViewById<EditText>(R.id.etAgentName)
        val tvStatus = findViewById<TextView>(R.id.tvStatus)
        val cbBatteryOptimization = findViewById<CheckBox>(R.id.cbBatteryOptimization)
        val tvHeartbeat = findViewById<TextView>(R.id.tvServerHeartbeat)
        val tvRunningTest = findViewById<TextView>(R.id.tvRunningTest)
        tvHeartbeat.visibility = View.GONE
        tvRunningTest.visibility = View.GONE

        etServer.setText(prefs.getString("server_url", "https://www.agent-server.example") ?: "")
        etName.setText(prefs.getString("agent_name", "") ?: "")

        ensureAgentId()
        syncBatteryOptimizationCheckbox(cbBatteryOptimization)

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // trimEnd drops every trailing slash, so "  host//  " is saved as "host".
            val url = etServer.text.toString().trim().trimEnd('/')
            val name = etName.text.toString().trim()
            if (url.isEmpty() || name.isEmpty()) {
                Toast.makeText(this, "Please enter server URL and agent name", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            prefs.edit()
                .putString("server_url", url)
                .putString("agent_name", name)
                .apply()
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
        }

        cbBatteryOptimization.setOnClickListener {
            // A tap has already flipped the box, so it is resynced to the real exemption state;
            // onResume resyncs again after the user returns from settings.
            syncBatteryOptimizationCheckbox(cbBatteryOptimization)
            Toast.makeText(this, "Open the Android dialog and allow the exemption for this app", Toast.LENGTH_SHORT).show()
            BatteryOpt.openBatteryOptimizationSettings(this)
        }

        findViewById<Button>(R.id.btnStart).setOnClickListener {
            // Only saved values count, so text edited but not saved is ignored here.
            val url = prefs.getString("server_url", "")?.trim().orEmpty()
            val name = prefs.getString("agent_name", "")?.trim().orEmpty()
            if (url.isEmpty() || name.isEmpty()) {
                Toast.makeText(this, "Save config first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(this, AgentService::class.java).apply {
                action = "com.sysatro.agent.START"
            }
            // Uses the foreground-service start path, unlike Stop, which sends its STOP action
            // through plain startService.
            ContextCompat.startForegroundService(this, intent)
            tvStatus.text = "Status: running"
        }

        findViewById<Button>(R.id.btnStop).setOnClickListener {
            val intent = Intent(this, AgentService::class.java).apply {
                action = "com.sysatro.agent.STOP"
            }
            startService(intent)
            tvStatus.text = "Status: stopped"
            // Clears the test label right away instead of waiting for a broadcast from the
            // stopping service.
            updateRunningTestStatus(null)
        }
    }

    override fun onResume() {
        super.onResume()
        syncBatteryOptimizationCheckbox(findViewById(R.id.cbBatteryOptimization))
    }

    override fun onStart() {
        super.onStart()
        // Registered here and unregistered in onStop, so broadcasts only reach the UI while the
        // activity is visible; not exported, so other apps cannot trigger them.
        ContextCompat.registerReceiver(
            this,
            serverMessageReceiver,
            IntentFilter("com.sysatro.agent.SERVER_MESSAGE"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            this,
            testStatusReceiver,
            IntentFilter("com.sysatro.agent.TEST_STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onStop() {
        // Drops any pending hide so it cannot run after the activity has stopped.
        uiHandler.removeCallbacks(hideHeartbeatIndicator)
        unregisterReceiver(serverMessageReceiver)
        unregisterReceiver(testStatusReceiver)
        super.onStop()
    }

    private fun ensureAgentId() {
        val id = prefs.getInt("agent_id", 0)
        // Zero marks an unset id. nextInt's upper bound is exclusive, giving 100000 to 999998,
        // never zero, so the id is written only once.
        if (id == 0) {
            prefs.edit().putInt("agent_id", Random.nextInt(100_000, 999_999)).apply()
        }
    }

    private fun syncBatteryOptimizationCheckbox(checkBox: CheckBox) {
        checkBox.isChecked = BatteryOpt.isIgnoringBatteryOptimizations(this)
    }

    private fun showServerHeartbeat() {
        findViewById<TextView>(R.id.tvServerHeartbeat).visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideHeartbeatIndicator)
        // Restarting the delay extends the display: heartbeats at 0 s and 1.5 s keep the label
        // visible until 3.5 s.
        uiHandler.postDelayed(hideHeartbeatIndicator, 2000)
    }

    private fun updateRunningTestStatus(text: String?) {
        val tv = findViewById<TextView>(R.id.tvRunningTest)
        // Blank text such as "  " counts as no test, so the label is cleared and hidden instead of
        // showing empty space.
        if (text.isNullOrBlank()) {
            tv.visibility = View.GONE
            tv.text = ""
        } else {
            tv.text = text
            tv.visibility = View.VISIBLE
        }
    }
}
