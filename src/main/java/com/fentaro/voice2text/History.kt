package com.fentaro.voice2text

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Local record of transcriptions, stored as JSON in the app's files dir.
 *
 *  A recording starts as a "pending" row and is completed in place when it finishes, or marked
 *  failed. Nothing retries by itself; stale pendings (never completed) offer a retry instead. */
object History {
    private const val MAX = 200
    const val KEEP_DAYS = 30
    /**
     * Seven hours, that is 25,200,000 ms.
     */
    private const val STALE_MS = 7 * 60 * 60_000L

    // Wall-clock time this process started: a pending entry created before it belongs to a
    // previous process and can no longer complete.
    private val processStart: Long by lazy {
        // The elapsed time since process start is subtracted from now. With elapsedRealtime
        // 500,000 and process start at 200,000, the process has run 300,000 ms, so this gives now
        // minus 300,000.
        System.currentTimeMillis() - (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime())
    }
    const val DONE = "done"
    const val PENDING = "pending"
    const val SKIPPED = "skipped"
    const val FAILED = "failed"

    data class Entry(
        val id: Long,              // creation time in ms, unique
        val title: String,
        val text: String,
        val status: String = DONE,
        val files: List<String> = emptyList(),   // file references, see fileRef
        val at: Long = id,         // when it happened, defaults to the id
        val pkg: String = ""       // package name; empty if none
    ) {
        /** A pending entry that never completed: older than STALE_MS, or created before this
         *  process started. */
        val stale: Boolean get() = status == PENDING && (System.currentTimeMillis() - id > STALE_MS || id < processStart)
        /** Offers a retry: a failed send, a skip, or a stale pending recording. */
        val canRetry: Boolean get() = status == FAILED || status == SKIPPED || stale
    }

    private fun file(ctx: Context) = File(ctx.filesDir, "history.json")

    /**
     * All methods lock History itself, and the lock is reentrant, so done may call get and update,
     * and those call all.
     */
    @Synchronized fun all(ctx: Context): List<Entry> {
        val f = file(ctx)
        if (!f.exists()) return emptyList()
        // 30 days are 2,592,000,000 ms; the 60_000L keeps the product a Long.
        val cutoff = System.currentTimeMillis() - KEEP_DAYS * 24 * 60 * 60_000L
        // A missing, unreadable or malformed file yields an empty list.
        return runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map(arr::getJSONObject).map {
                val id = it.getLong("id")
                Entry(
                    id, it.optString("title"), it.optString("text"),
                    it.optString("status", DONE),
                    it.optJSONArray("files")?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty(),
                    it.optLong("at", id), it.optString("pkg")
                )
            }.filter { it.id >= cutoff }   // entries age out after KEEP_DAYS
        }.getOrDefault(emptyList())
    }

    @Synchronized fun get(ctx: Context, id: Long) = all(ctx).firstOrNull { it.id == id }

    /** Adds an entry at the front and returns its id. Ids must be unique: if the current
     *  millisecond is taken, the next free one is used. */
    @Synchronized fun add(
        ctx: Context, title: String, text: String, status: String = DONE,
        files: List<String> = emptyList(), at: Long = 0, pkg: String = ""
    ): Long {
        var id = System.currentTimeMillis()
        val entries = all(ctx)
        // Only entries still inside the retention window are checked for a clash.
        while (entries.any { it.id == id }) id++
        val e = Entry(id, title, text, status, files, at.takeIf { it > 0 } ?: id, pkg)
        // The newest entry goes first; past 200 entries the oldest are dropped.
        save(ctx, (listOf(e) + entries).take(MAX))
        return id
    }

    /** Replaces the entry with [id] by [change] applied to it. Does nothing if no entry has
     *  that id. */
    @Synchronized fun update(ctx: Context, id: Long, change: (Entry) -> Entry) {
        val list = all(ctx)
        // An unknown id leaves the file untouched. Any save writes back only what all returned, so
        // aged-out rows leave the file then.
        if (!list.any { it.id == id }) return
        save(ctx, list.map { if (it.id == id) change(it) else it })
    }

    /** Completes a pending row in place, or adds a new done row if there is none. */
    @Synchronized fun done(ctx: Context, id: Long?, title: String, text: String): Long =
        if (id != null && get(ctx, id) != null) { update(ctx, id) { it.copy(title = title, text = text, status = DONE) }; id }
        else add(ctx, title, text)

    /** Marks a row failed, with the reason as its text. */
    @Synchronized fun fail(ctx: Context, id: Long?, reason: String) {
        // A null id is ignored.
        if (id != null) update(ctx, id) { it.copy(text = reason, status = FAILED) }
    }

    @Synchronized fun clear(ctx: Context) { file(ctx).delete() }

    private fun save(ctx: Context, list: List<Entry>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().put("id", it.id).put("title", it.title).put("text", it.text)
                    .put("status", it.status).put("files", JSONArray(it.files)).put("at", it.at).put("pkg", it.pkg)
            )
        }
        // Write a side file, then rename it over the history, so a kill mid-write does not
        // truncate the history file.
        val tmp = File(ctx.filesDir, "history.json.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file(ctx))
    }

    /** Serializes a file reference as stored in [Entry.files]: "uri|name". */
    fun fileRef(note: VoiceNotes.Note) = "${note.uri}|${note.name}"
}
