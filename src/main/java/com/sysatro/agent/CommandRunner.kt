/*
 * Validates and runs a small set of network test commands as child processes and returns their
 * output as lines: ping to an IPv4 address, an iperf3 client, and a one-shot iperf3 server.
 * Regexes decide which kind a string is. execute then builds an argument vector, for ping through
 * a flag whitelist and a system ping binary, and for iperf3 through a binary copied from app
 * assets for the device ABI. runProcessCapture polls that process for output, exit and timeout.
 * Failures come back as one-line lists starting with "Error:".
 */
package com.sysatro.agent

import android.content.Context
import android.os.Build
import java.io.File
import java.util.regex.Pattern
import kotlin.math.sqrt

object CommandRunner {
    private val ipv4 = "([0-9]{1,3}\\.){3}[0-9]{1,3}"
    private val pingPattern: Pattern = Pattern.compile("^ping\\s+(.*\\s+)?($ipv4)\\s*$")
    /**
     * "-c" must come directly after "iperf3" and be followed by an IPv4 address; anything may
     * follow the address.
     */
    private val iperfClientPattern: Pattern = Pattern.compile("^iperf3\\s+-c\\s+($ipv4)\\b.*$")
    /**
     * Only the exact form "iperf3 -s -1 -p <port>" matches, so a server command carries no other
     * options.
     */
    private val iperfServerPattern: Pattern = Pattern.compile("^iperf3\\s+-s\\s+-1\\s+-p\\s+([0-9]+)\\s*$")

    // Prepends -4 when no IP version flag is given and drops any "-w 0" pair.
    private fun cleanIperf3ClientArgs(args: List<String>): List<String> {
        // One extra slot of capacity leaves room for the "-4" that may be prepended.
        val out = ArrayList<String>(args.size + 1)
        val hasV4 = "-4" in args
        val hasV6 = "-6" in args
        if (!hasV4 && !hasV6) out.add("-4")
        var i = 0
        while (i < args.size) {
            val a = args[i]
            if (a == "-w" && i + 1 < args.size && args[i + 1] == "0") {
                i += 2
                continue
            }
            out.add(a)
            i += 1
        }
        return out
    }

    /**
     * Returns the trimmed command when it matches one of the three accepted forms, or null
     * otherwise; apart from trimming, the text is returned unchanged.
     */
    fun checkAndFix(cmd: String): String? {
        val c = cmd.trim()
        return when {
            pingPattern.matcher(c).matches() -> c
            iperfClientPattern.matcher(c).matches() -> c
            iperfServerPattern.matcher(c).matches() -> c
            else -> null
        }
    }

    /**
     * commandTimeoutSec bounds the child process. heartbeatIntervalSec is used only as a delay
     * before an iperf3 client starts. The ping form is tested first, and the return inside let
     * leaves execute directly.
     */
    fun execute(context: Context, cmd: String, commandTimeoutSec: Int, heartbeatIntervalSec: Int): List<String> {
        val c = cmd.trim()

        pingPattern.matcher(c).takeIf { it.matches() }?.let {
            val argv = toPingArgv(c) ?: return listOf("Error: could not parse ping command")
            return runProcessCapture(argv, commandTimeoutSec)
        }

        if (iperfClientPattern.matcher(c).matches() || iperfServerPattern.matcher(c).matches()) {
            val iperf3 = ensureIperf3(context) ?: return listOf("Error: iperf3 binary not available for this device ABI.")
            // Drops the leading "iperf3" word, because the extracted binary path takes its place;
            // splitArgs has already removed surrounding double quotes.
            val argv = splitArgs(c).drop(1)
            val tmp = context.cacheDir.absolutePath
            // These entries are layered onto the environment the child inherits, pointing temp and
            // home locations at the app's own cache and files directories.
            val env = mapOf(
                "TMPDIR" to tmp,
                "TMP" to tmp,
                "TEMP" to tmp,
                "HOME" to context.filesDir.absolutePath,
            )

            // Membership is tested on whole tokens, and the client branch is taken first if both
            // flags appear.
            val isClient = "-c" in argv
            val isServer = "-s" in argv

            if (isClient) {
                try {
                    // Waits at least one second before connecting, e.g. 0 gives 1000 ms and 15
                    // gives 15000 ms. This wait is not counted in commandTimeoutSec, because
                    // runProcessCapture starts its clock later.
                    Thread.sleep(heartbeatIntervalSec.coerceAtLeast(1).toLong() * 1000L)
                } catch (e: InterruptedException) {
                    return listOf("Error: interrupted before starting iperf3 client")
                }

                // Remove -w 0 and force IPv4 if no version flag.
                val newArgv = mutableListOf<String>()
                var i = 0
                while (i < argv.size) {
                    if (argv[i] == "-w" && i + 1 < argv.size && argv[i + 1] == "0") {
                        i += 2
                        continue
                    }
                    newArgv.add(argv[i])
                    i += 1
                }
                // Inserting at index 0 puts the version flag ahead of all user arguments.
                if ("-4" !in newArgv && "-6" !in newArgv) newArgv.add(0, "-4")

                return runProcessCapture(listOf(iperf3) + newArgv, commandTimeoutSec, env = env)
            }

            if (isServer) {
                // Force IPv4 for server binding if no IP version specified.
                val newArgv = if ("-4" !in argv && "-6" !in argv) listOf("-4") + argv else argv
                return runProcessCapture(listOf(iperf3) + newArgv, commandTimeoutSec, env = env)
            }

            return runProcessCapture(listOf(iperf3) + argv, commandTimeoutSec, env = env)
        }

        return listOf("Error: Command not recognized")
    }

    private fun toPingArgv(cmd: String): List<String>? {
        // Very small safety subset: allow common flags. (No shell redirection.)
        val parts = splitArgs(cmd)
        if (parts.isEmpty() || parts[0] != "ping") return null
        val ping = findPingBinary() ?: return null

        val allowedFlags = setOf("-c", "-i", "-s", "-W", "-w", "-n", "-q", "-t", "-4", "-6")
        val out = mutableListOf<String>()
        out.add(ping)

        var idx = 1
        while (idx < parts.size) {
            val tok = parts[idx]
            if (!tok.startsWith("-")) {
                // target/host
                out.add(tok)
                idx += 1
                continue
            }
            if (tok !in allowedFlags) return null
            out.add(tok)
            // These flags consume the next token as their value, whatever it is; -n, -q, -4 and -6
            // stand alone.
            val needsValue = tok in setOf("-c", "-i", "-s", "-W", "-w", "-t")
            if (needsValue) {
                if (idx + 1 >= parts.size) return null
                out.add(parts[idx + 1])
                idx += 2
            } else {
                idx += 1
            }
        }
        // A result holding only the binary path means no host or flag was given.
        if (out.size < 2) return null
        return out
    }

    private fun findPingBinary(): String? {
        // Picks the first absolute path that exists, otherwise bare "ping", which ProcessBuilder
        // resolves through PATH; so the result is not null in practice.
        return listOf("/system/bin/ping", "/system/xbin/ping", "ping").firstOrNull { it == "ping" || File(it).exists() }
    }

    /**
     * Population standard deviation (divides by n). Example: xs=[1,3] with mean 2 gives (1+1)/2=1,
     * so 1.0; fewer than two values give 0.0.
     */
    private fun stddev(xs: List<Double>, mean: Double): Double {
        if (xs.size < 2) return 0.0
        val v = xs.sumOf { (it - mean) * (it - mean) } / xs.size.toDouble()
        return sqrt(v)
    }

    /**
     * Merges stderr into stdout and polls every 50 ms, draining ready output, testing exit and
     * checking timeoutSec. It returns the output lines, an "Exit code" line when there was no
     * output, or one error line on timeout or exception; output collected before a timeout is
     * discarded.
     */
    private fun runProcessCapture(argv: List<String>, timeoutSec: Int, env: Map<String, String> = emptyMap()): List<String> {
        return try {
            val pb = ProcessBuilder(argv)
            pb.redirectErrorStream(true)

            val environment = pb.environment()
            for ((k, v) in env) environment[k] = v

            val p = pb.start()

            val out = StringBuilder()
            val reader = p.inputStream.bufferedReader()

            var finished = false
            val startTime = System.currentTimeMillis()

            while (!finished) {
                // Non-blocking read attempt
                while (reader.ready()) {
                    val line = reader.readLine() ?: break
                    out.append(line).append("\n")
                }

                // Check if process finished
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // alive, so reaching the next line means it has exited.
                    p.exitValue()
                    finished = true
                } catch (e: IllegalThreadStateException) {
                    // Still running
                }

                // Check timeout
                val elapsed = System.currentTimeMillis() - startTime
                // e.g. timeoutSec 30 allows 30000 ms; with 0, a process still running at the first
                // check times out at once.
                if (!finished && elapsed >= timeoutSec * 1000L) {
                    // Asks the process to stop, gives it 200 ms, and forces termination only if it
                    // has still not exited.
                    p.destroy()
                    Thread.sleep(200)
                    try {
                        p.exitValue()
                    } catch (e: IllegalThreadStateException) {
                        p.destroyForcibly()
                    }
                    return listOf("Error: Command did not complete within the set timeout period ($timeoutSec sec)")
                }

                if (!finished) {
                    try {
                        Thread.sleep(50)
                    } catch (e: InterruptedException) {
                        // The process is stopped before rethrowing; the outer catch then turns the
                        // interruption into an error line.
                        p.destroy()
                        throw e
                    }
                }
            }

            // Read remaining output
            while (true) {
                // After exit, reads to end of stream to pick up output written between the last
                // ready() check and termination.
                val line = reader.readLine() ?: break
                out.append(line).append("\n")
            }
            reader.close()

            val text = out.toString().trimEnd()
            // trimEnd drops the final newline, so split yields no empty last element.
            if (text.isEmpty()) listOf("Exit code: ${p.exitValue()}") else text.split("\n")
        } catch (e: Exception) {
            listOf("Error: exception running command: ${e.message}")
        }
    }

    private fun pingPath(): String? {
        // The first candidate already starts with "/", so this returns "/system/bin/ping" without
        // checking that it exists.
        for (p in listOf("/system/bin/ping", "/system/xbin/ping", "ping")) {
            try {
                if (p.startsWith("/")) return p
            } catch (e: Exception) {
                continue
            }
            return p
        }
        return null
    }

    private fun toAndroidPingArgv(cmd: String): List<String>? {
        // Very small safety subset: parse host + optional -c and -W (seconds)
        val parts = splitArgs(cmd)
        if (parts.isEmpty() || parts[0] != "ping") return null
        val host = parts.lastOrNull() ?: return null
        // naive parse for -c and -W
        val count = extractIntArg(cmd, "-c")
        val timeoutSec = extractFloatArg(cmd, "-W")?.toInt()
        val argv = mutableListOf<String>()
        val s = pingPath() ?: return null
        argv.add(s)
        if (count != null) {
            argv.add("-c")
            argv.add(count.toString())
        }
        if (timeoutSec != null && timeoutSec > 0) {
            argv.add("-W")
            argv.add(timeoutSec.toString())
        }
        argv.add(host)
        return argv
    }

    /**
     * Reuses an executable "iperf3" already in filesDir. Otherwise it copies the asset for
     * arm64-v8a or armeabi-v7a and marks it executable for all users (ownerOnly false). Other
     * ABIs, and any copy failure, yield null.
     */
    private fun ensureIperf3(context: Context): String? {
        val abi = pickAbi() ?: return null
        val assetPath = when (abi) {
            "arm64-v8a" -> "bin/arm64-v8a/iperf3"
            "armeabi-v7a" -> "bin/armeabi-v7a/iperf3"
            else -> null
        } ?: return null

        val outFile = File(context.filesDir, "iperf3")
        if (outFile.exists() && outFile.canExecute()) return outFile.absolutePath

        try {
            context.assets.open(assetPath).use { input ->
                outFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            outFile.setExecutable(true, false)
            return outFile.absolutePath
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Prefers arm64-v8a, then armeabi-v7a, and otherwise falls back to the first listed ABI, which
     * ensureIperf3 then rejects.
     */
    private fun pickAbi(): String? {
        val abis = Build.SUPPORTED_ABIS?.toList() ?: emptyList()
        return when {
            abis.contains("arm64-v8a") -> "arm64-v8a"
            abis.contains("armeabi-v7a") -> "armeabi-v7a"
            else -> abis.firstOrNull()
        }
    }

    private fun splitArgs(cmd: String): List<String> {
        // Minimal splitter that respects simple double quotes.
        val out = mutableListOf<String>()
        // A token is either a double-quoted run that may contain backslash escapes, or a run of
        // non-whitespace.
        val re = Regex("(\"([^\"\\\\]|\\\\.)*\"|\\S+)")
        re.findAll(cmd).forEach { m ->
            val tok = m.value
            // Outer quotes are stripped but escapes inside are left as written, e.g. ping -c "3"
            // gives [ping, -c, 3].
            out.add(
                if (tok.startsWith("\"") && tok.endsWith("\"") && tok.length >= 2) tok.substring(1, tok.length - 1)
                else tok
            )
        }
        return out
    }

    private fun extractIntArg(cmd: String, flag: String): Int? {
        // \Q..\E makes the flag literal, and only the first match counts, e.g. "ping -c 4 x" gives
        // 4; digits that overflow Int give null.
        val re = Regex("\\Q$flag\\E\\s+([0-9]+)")
        val m = re.find(cmd) ?: return null
        return m.groupValues[1].toIntOrNull()
    }

    private fun extractFloatArg(cmd: String, flag: String): Float? {
        val re = Regex("\\Q$flag\\E\\s+([0-9]+(\\.[0-9]+)?)")
        val m = re.find(cmd) ?: return null
        return m.groupValues[1].toFloatOrNull()
    }
}
