package io.github.caldalin.nextep.config

import org.json.JSONObject
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Reads the release manifest, a JSON object with version, versionCode, notes and downloadUrl, and
 * compares it with the installed build. Only HTTPS addresses are used.
 */
object UpdateChecker {
    data class Update(val version: String, val versionCode: Long, val notes: String, val downloadUrl: String)

    /** The manifest on the project's own release page, used when no manifest URL is configured. */
    const val DEFAULT_MANIFEST_URL = "https://project.example/app/releases/latest/download/update.json"

    fun requireHttps(address: String): String {
        val uri = URI(address)
        require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()) {
            "Only HTTPS addresses are allowed"
        }
        return address
    }

    /** Returns null when the installed build is up to date, else the newer release. */
    fun check(manifestUrl: String, longVersionCode: Long, currentVersion: String): Update? {
        val address = requireHttps(manifestUrl.ifBlank { DEFAULT_MANIFEST_URL })
        val connection = URL(address).openConnection() as HttpsURLConnection
        val body = try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            check(connection.responseCode == HttpsURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val manifest = JSONObject(body)
        val update = Update(
            version = manifest.getString("version"),
            versionCode = manifest.getLong("versionCode"),
            notes = manifest.optString("notes"),
            downloadUrl = requireHttps(manifest.getString("downloadUrl")),
        )
        return update.takeIf { it.versionCode > longVersionCode && it.version != currentVersion }
    }
}
