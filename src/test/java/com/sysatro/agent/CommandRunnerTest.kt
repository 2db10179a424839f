package com.sysatro.agent

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CommandRunnerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun run(cmd: String, timeoutSec: Int = 30) = CommandRunner.execute(app, cmd, timeoutSec, 1)

    @Test
    fun checkAndFixTakesPingAndIperf3FormsOnly() {
        for (ok in listOf("ping -c 2 127.0.0.1", "ping 127.0.0.1", "iperf3 -c 10.0.0.1 -p 5201 -t 1", "iperf3 -s -1 -p 5201")) {
            assertEquals(ok, CommandRunner.checkAndFix("  $ok "))
        }
        for (bad in listOf("ls /", "ping -c 2 127.0.0.1; reboot", "iperf3 -s -p 5201", "iperf3 -c example.org")) {
            assertNull(bad, CommandRunner.checkAndFix(bad))
        }
    }

    @Test
    fun pingWithAFlagOutsideTheAllowedSetIsRefused() {
        assertEquals(listOf("Error: could not parse ping command"), run("ping -f -c 1 127.0.0.1"))
    }

    @Test
    fun iperf3ClientRunsTheAppsBinaryAgainstALocalServer() {
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("iperf3", "-s", "-1", "-p", "$port").start()
        try {
            val out = run("iperf3 -c 127.0.0.1 -p $port -t 1 -w 0")
            assertTrue(out.toString(), out.last() == "iperf Done." && out.any { it.endsWith("receiver") })
        } finally {
            server.destroy()
        }
    }

    @Test
    fun anInterruptedCommandEndsItsProcess() {
        val port = ServerSocket(0).use { it.localPort }
        val runner = Thread { run("iperf3 -s -1 -p $port") }.apply { start() }
        Thread.sleep(1000)
        runner.interrupt()
        runner.join()
        Thread.sleep(500)
        ServerSocket(port).close()
    }

    @Test
    fun aDeviceAbiWithoutBinaryGetsTheAbiError() {
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        assertEquals(listOf("Error: iperf3 binary not available for this device ABI."), run("iperf3 -s -1 -p 5201"))
    }

    @Test
    fun aCommandThatOutlastsItsTimeoutIsEnded() {
        assertEquals(listOf("Error: Command did not complete within the set timeout period (1 sec)"), run("ping -c 5 127.0.0.1", 1))
    }

    @Test
    fun postJsonGivesNullForAFailureAndEmptyJsonForABodyThatIsNone() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
            server.enqueue(MockResponse().setBody("not json"))
            val url = server.url("/heartbeat").toString()
            assertNull(Http.postJson(OkHttpClient(), url, JSONObject(), 5))
            assertEquals("{}", Http.postJson(OkHttpClient(), url, JSONObject(), 5).toString())
        }
    }
}
