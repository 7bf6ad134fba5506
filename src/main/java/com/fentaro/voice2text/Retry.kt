package com.fentaro.voice2text

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.HashSet

/** Re-runs the summary for a past entry, e.g. after a transient
 *  quota/network failure, and rewrites that entry's status/summary in place. */
object Retry {
    /**
     * Ids of entries being retried. It is synchronized because ids are added on the caller's
     * thread and removed on the worker thread.
     */
    val running = Collections.synchronizedSet(HashSet<Long>())

    /** done(errorMessage) is called on the main thread when the attempt finishes:
     *  null = success (the caller should refresh its UI). */
    fun run(ctx: Context, e: History.Entry, done: (String?) -> Unit) {
        // A second request for the same entry while one runs is dropped, and its done callback is
        // never called.
        if (!running.add(e.id)) return                      // already retrying this one
        val app = ctx.applicationContext
        Thread {
            val result = runCatching {
                val notes = files(app, e)
                if (notes.isEmpty()) error(app.getString(R.string.voice_retry_not_found))
                // Use the title as the hint unless it is only a placeholder
                val t = e.title.removePrefix("🎙️").trim()
                val placeholder = t == app.getString(R.string.voice_open_chat) || t == app.getString(R.string.voice_fallback)
                val r = Summarizer.summarizeFiles(app, notes, if (placeholder) null else t)
                History.update(app, e.id) { it.copy(text = r.forNotification, status = History.DONE,
                    // pin the recovered clips so a later retry reuses them
                    files = notes.map { n -> History.fileRef(n) }) }
            }
            // This runs after success and failure alike, since runCatching holds any exception. It
            // is removed before done is posted, so the callback can retry again.
            running.remove(e.id)
            val err = result.exceptionOrNull()?.let {
                if (it is Summarizer.QuotaExceeded) app.getString(R.string.quota_reached) else (it.message ?: it.toString())
            }
            Handler(Looper.getMainLooper()).post { done(err) }
        }.start()
    }

    /** Prefer the exact clips saved with the entry ("uri|name"); else look for voice
     *  notes staged from 15 s before the entry up to 10 min after it and take the
     *  earliest one. */
    private fun files(ctx: Context, e: History.Entry): List<VoiceNotes.Note> {
        if (e.files.isNotEmpty()) {                           // deterministic: the exact clips
            // If "|" is missing, the whole string becomes the Uri and the name falls back to
            // "voice.opus".
            return e.files.map { VoiceNotes.Note(Uri.parse(it.substringBefore("|")), it.substringAfter("|", "voice.opus"), 0, 0) }
        }
        val hidden = e.pkg.ifBlank { null }
        // For example, an entry at 100_000 ms searches clips modified from 85_000 to 700_000 ms,
        // from both newerThan sources.
        return (VoiceNotes.newerThan(ctx, e.at - 15_000L, hidden) +
                VoiceNotes.newerThan(ctx, e.at - 15_000L, hidden, true))
            .filter { it.modified <= e.at + 600_000L }   // nothing staged more than 10 min after the entry
            .sortedBy { it.modified }.take(1)            // only the earliest one
    }
}
