// Stand-in for the summary backend, the app maker's server (speech to text and summary), which can't be had
// here. It speaks the contract at the top of Summarizer.kt on a free port of 127.0.0.1 and makes each summary
// from what it received: a "*Summary*" line, then a "- " line per note (MIME type, decoded size) and one for
// the sender. It counts summaries against the quota it starts with; past it, 402.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONObject

class SummaryBackend(private val quota: Int = Int.MAX_VALUE) : AutoCloseable {
    private var used = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The API root, for Account's voice2text.api property. */
    val root: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/summarize") { ex ->
            val (code, reply) = try {
                summarize(JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
            } catch (e: Exception) {
                400 to error(e.message ?: "bad request")
            }
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun error(msg: String) = JSONObject().put("error", msg)

    @Synchronized private fun summarize(req: JSONObject): Pair<Int, JSONObject> {
        val notes = req.optJSONArray("notes")
        if (notes == null || notes.length() == 0) return 400 to error("no notes")
        val lines = mutableListOf("*Summary*")
        for (i in 0 until notes.length()) {
            val note = notes.getJSONObject(i)
            val size = try {
                Base64.getDecoder().decode(note.getString("audio")).size
            } catch (e: IllegalArgumentException) {
                return 400 to error("note ${i + 1}: audio is not base64")
            }
            lines += "- Note ${i + 1}: ${note.optString("mime", "unknown")}, $size bytes"
        }
        if (used >= quota) return 402 to error("quota")
        used++
        req.optString("sender").ifBlank { null }?.let { lines += "- From: $it" }
        val out = JSONObject().put("summary", lines.joinToString("\n"))
        if (req.optString("deliver") == "whatsapp") out.put("delivery", "whatsapp")
        return 200 to out
    }

    override fun close() = server.stop(0)
}
