package com.sysatro.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start, not a test (the default test run leaves it out): runs the app in its host, Robolectric.
 *   mvn test -Dtest=AppStart [-Dagent.url=http://127.0.0.1:8080 -Dagent.name=lab-1 -Dagent.seconds=30]
 * It does the host's part only (lifecycle, display, creating the started service); the user's part goes through
 * the views. It prints each change of what the screen shows and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private var last = ""
    private var toasts = 0

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity)
        val url = System.getProperty("agent.url")
        val name = System.getProperty("agent.name")
        if (url != null && name != null) {
            activity.findViewById<EditText>(R.id.etServerUrl).setText(url)
            activity.findViewById<EditText>(R.id.etAgentName).setText(name)
            activity.findViewById<Button>(R.id.btnSave).performClick()
            activity.findViewById<Button>(R.id.btnStart).performClick()
            show(activity)
            val app = shadowOf(activity.application)
            val service = Robolectric.buildService(AgentService::class.java, app.nextStartedService).create().startCommand(0, 1)
            val end = System.currentTimeMillis() + 1000L * (System.getProperty("agent.seconds") ?: "30").toLong()
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                show(activity)
            }
            activity.findViewById<Button>(R.id.btnStop).performClick()
            service.withIntent(app.nextStartedService).startCommand(0, 2)
            shadowOf(Looper.getMainLooper()).idle()
            show(activity)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: target/screen.png")
    }

    private fun show(activity: MainActivity) {
        fun line(id: Int) = activity.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text
        val box = if (activity.findViewById<CheckBox>(R.id.cbBatteryOptimization).isChecked) "[x]" else "[ ]"
        val screen = listOfNotNull(
            "URL: " + activity.findViewById<EditText>(R.id.etServerUrl).text,
            "Name: " + activity.findViewById<EditText>(R.id.etAgentName).text,
            "$box battery optimisation off",
            line(R.id.tvStatus), line(R.id.tvServerHeartbeat), line(R.id.tvRunningTest),
        ).joinToString(" | ")
        if (screen != last) println("screen: $screen")
        last = screen
        if (ShadowToast.shownToastCount() > toasts) println("toast: " + ShadowToast.getTextOfLatestToast())
        toasts = ShadowToast.shownToastCount()
    }
}
