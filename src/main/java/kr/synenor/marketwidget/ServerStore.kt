/*
 * Maintains a widget snapshot on disk holding a script and the data it asks for, rebuilt by
 * refresh under a mutex so two refreshes never overlap. refresh reads the previous snapshot and
 * downloads a new script, which it uses only if ServerEngine.validate accepts it; otherwise it
 * keeps the stored one. The script's "plan" call lists sources, which are fetched concurrently
 * with cache reuse and mirror fallback. The results are validated with the script again, then
 * written to a temporary file that replaces the snapshot by rename.
 */
package kr.synenor.marketwidget

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object ServerStore {
    private val lock = Mutex()

    /**
     * A missing or malformed file yields an empty object, so optString("code") later returns ""
     * and refresh has no fallback code.
     */
    fun read(c: Context): JSONObject = try {
        JSONObject(File(c.filesDir, "server-widget.json").readText())
    } catch (e: Exception) {
        JSONObject()
    }

    /**
     * Keeps previous when the candidate is null, blank or rejected by validate, so a failed or
     * empty download never replaces working code.
     */
    fun selectCode(
        previous: String,
        candidate: String?,
        input: JSONObject
    ): String = try {
        require(!candidate.isNullOrBlank())
        ServerEngine.validate(candidate, input)
        candidate
    } catch (e: Exception) {
        previous
    }

    /**
     * Allows only https, gives 6-second connect and read timeouts, does not follow redirects and
     * accepts only status 200; any breach throws.
     */
    private fun bytes(url: String, limit: Int): ByteArray {
        val parsed = URL(url)
        require(parsed.protocol == "https")
        val connection = parsed.openConnection() as HttpsURLConnection
        connection.connectTimeout = 6000
        connection.readTimeout = 6000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 GoraniWidget/1.2")
        try {
            check(connection.responseCode == HttpsURLConnection.HTTP_OK)
            val output = connection.inputStream.use { input ->
                ByteArrayOutputStream().also {
                    val buffer = ByteArray(8192)
                    // Reads at most one byte past the limit so oversized bodies can be rejected.
                    while (it.size() <= limit) {
                        // With limit 10 and 8 bytes already buffered, at most 3 more bytes are
                        // requested, so an 11-byte body fails the check below.
                        val length = input.read(buffer, 0, minOf(buffer.size, limit + 1 - it.size()))
                        if (length < 0) break
                        it.write(buffer, 0, length)
                    }
                }.toByteArray()
            }
            require(output.size <= limit)
            return output
        } finally {
            connection.disconnect()
        }
    }

    private fun get(url: String, limit: Int) = String(bytes(url, limit), Charsets.UTF_8)

    suspend fun refresh(c: Context) = lock.withLock {
        withContext(Dispatchers.IO) {
            val old = read(c)
            var codeSaved = true
            val code = try {
                val fresh = get(
                    "https://widget-server.example/estate-widget/android/engine.js?t=${System.currentTimeMillis() / 60000}",
                    256_000
                )
                // codeSaved is false only when the chosen code equals the downloaded text.
                selectCode(old.optString("code"), fresh, ServerEngine.input(c)).also {
                    codeSaved = it != fresh
                }
            } catch (e: Exception) {
                old.optString("code")
            }
            // With no usable code the stored snapshot is left untouched.
            if (code.isBlank()) return@withContext
            val cached = old.optJSONObject("results") ?: JSONObject()
            val plan = ServerEngine.call(
                code,
                "plan",
                ServerEngine.input(c, results = cached)
            ).getJSONArray("sources")
            // More than 24 sources throws, which ends the refresh before anything is written.
            require(plan.length() <= 24)
            val results = JSONObject()
            (0 until plan.length()).map { index ->
                async {
                    val source = plan.getJSONObject(index)
                    val id = source.getString("id")
                    val urls = source.getJSONArray("urls")
                    // The key defaults to the JSON text of the URL list, so a cached entry is used
                    // only for the same key.
                    val key = source.optString("cacheKey", urls.toString())
                    // A cacheSeconds of 300 reuses an entry younger than 300000 ms. A negative or
                    // missing value clamps to 0, so the entry is never reused.
                    cached.optJSONObject(id)?.takeIf {
                        it.optString("urls") == key &&
                            System.currentTimeMillis() - it.optLong("fetched") <
                            source.optLong("cacheSeconds").coerceIn(0, 86400) * 1000L
                    }?.let { return@async id to it }
                    var result: JSONObject? = null
                    // Tries up to three mirrors, stopping at the first usable response.
                    for (urlIndex in 0 until urls.length().coerceAtMost(3)) {
                        try {
                            // An image must decode as a bitmap and is stored as Base64. Any other
                            // format must parse as a JSON object or array.
                            val data: Any = if (source.optString("format") == "image") {
                                Base64.encodeToString(
                                    bytes(urls.getString(urlIndex), 250_000).also {
                                        require(BitmapFactory.decodeByteArray(it, 0, it.size) != null)
                                    },
                                    Base64.NO_WRAP
                                )
                            } else {
                                JSONTokener(
                                    get(urls.getString(urlIndex), 2_000_000)
                                ).nextValue().also {
                                    require(it is JSONObject || it is JSONArray)
                                }
                            }
                            result = JSONObject()
                                .put("data", data)
                                .put("fetched", System.currentTimeMillis())
                                .put("stale", false)
                                .put("urls", key)
                            break
                        } catch (e: Exception) {
                            continue
                        }
                    }
                    // If every mirror fails, a cached entry with the same key is copied through
                    // its JSON text and marked stale, which leaves cached unchanged. With no such
                    // entry an empty stale object is stored.
                    id to (result ?: cached.optJSONObject(id)
                        ?.takeIf { it.optString("urls") == key }
                        ?.let { JSONObject(it.toString()).put("stale", true) }
                        ?: JSONObject().put("stale", true))
                }
            }.awaitAll().forEach { (id, result) -> results.put(id, result) }
            // A throw here leaves the previous snapshot file in place.
            ServerEngine.validate(code, ServerEngine.input(c, results = results))
            val snapshot = JSONObject()
                .put("code", code)
                .put("results", results)
                .put("codeSaved", codeSaved)
                .put("updated", System.currentTimeMillis())
            // Only the rename exposes the new content under the snapshot name, and check throws if
            // the rename fails.
            val temporary = File(c.filesDir, "server-widget.tmp")
            temporary.writeText(snapshot.toString())
            check(temporary.renameTo(File(c.filesDir, "server-widget.json")))
        }
    }
}
