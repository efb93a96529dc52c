// Stand-in for the vendor's licence and update server (LicenseManager's default server URL), which the app
// reaches through LicenseManager's "server_url_override" preference. It speaks LicenseManager's
// JSON protocol (POST with "action") and always refuses: activate, verify, check_trial and
// deactivate get a refusal, so no key is ever accepted and no trial is ever granted.
// check_update reports [LicenseServerStub.latestVersion] with a download URL on this server, which
// serves a small placeholder file (not an installable APK).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenseServerStub(var latestVersion: String = "1.0.1") {
    private var server: HttpServer? = null
    private val port: Int get() = server!!.address.port

    val url: String get() = "http://127.0.0.1:$port/license.php"

    fun start(): LicenseServerStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/license.php") { ex -> answer(ex) }
            createContext("/download/") { ex -> send(ex, "application/vnd.android.package-archive", placeholder()) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun placeholder() = "Placeholder update package v$latestVersion from the local licence stand-in\n".toByteArray()

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val action = Regex("\"action\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1)
        val json = when (action) {
            "check_update" -> json(
                "success" to true,
                "app_name" to "Weather Monitor Pro",
                "latest_version" to latestVersion,
                "download_url" to "http://127.0.0.1:$port/download/weathermonitor-v$latestVersion.apk",
                "file_size" to "${placeholder().size} bytes",
                "features" to "• Version $latestVersion as set on the local licence stand-in"
            )
            "activate" -> refusal("Activation refused: this licence server accepts no keys.")
            "verify" -> refusal("Verification refused: this licence server holds no licences.")
            "check_trial" -> refusal("Trial refused: this licence server grants no trials.")
            "deactivate" -> refusal("Deactivation refused: this licence server holds no device bindings.")
            else -> refusal("Unknown action: $action")
        }
        send(ex, "application/json; charset=utf-8", json.toByteArray())
    }

    private fun refusal(message: String) = json(
        "success" to false,
        "error" to message,
        "status" to "REFUSED",
        "trial_active" to false,
        "days_left" to 0,
        "message" to message
    )

    /** Strings are quoted with " and \ escaped; booleans and numbers are written bare. */
    private fun json(vararg fields: Pair<String, Any>) = fields.joinToString(",", "{", "}") { (k, v) ->
        "\"$k\":" + if (v is String) "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" else v.toString()
    }

    private fun send(ex: HttpExchange, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
