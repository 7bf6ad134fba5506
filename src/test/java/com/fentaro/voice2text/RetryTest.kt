/*
 * Checks Retry against a backend with quota 10 and a documents provider serving a temp folder,
 * with the com.whatsapp tree granted in each test. Each test writes clips with chosen times and
 * sizes and adds a History row. It then calls retry, which waits on the main looper for the done
 * callback and reports its error and whether it ran on the main thread. at is an hour ago, and
 * clip times are set relative to it.
 */
package com.fentaro.voice2text

import android.os.Looper
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RetryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val root = Files.createTempDirectory("storage").toFile().also { documents(it) }
    private val notes = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes"
    private val at = System.currentTimeMillis() - 3600_000L
    /**
     * A var so a test can swap in a backend with a different quota; stop closes whichever one is
     * current.
     */
    private var backend = backend(10)

    @After fun stop() = backend.close()

    /** Retries [id]; gives the error (null on success) and whether done ran on the main thread. */
    private fun retry(id: Long): Pair<String?, Boolean> {
        var result: Pair<String?, Boolean>? = null
        Retry.run(ctx, History.get(ctx, id)!!) { result = it to (Looper.myLooper() == Looper.getMainLooper()) }
        // await keeps idling the main looper, where the callback is expected. The !! fails the
        // test if no callback comes within ten seconds.
        return await { result }!!
    }

    private fun grant() = VoiceNotes.saveGrant(ctx, tree("primary:Android/media/com.whatsapp"))

    @Test fun entryWithFilesIsSummarizedFromThem() {
        clip(root, "$notes/PTT-a.opus", at, 9)
        grant()
        // fileRef turns the one listed note into the reference stored on the row.
        val ref = History.fileRef(VoiceNotes.newerThan(ctx, 0).single())
        val id = History.add(ctx, "🎙️ Alice", "network", History.FAILED, listOf(ref), at)
        assertEquals(null to true, retry(id))
        val e = History.get(ctx, id)!!
        assertEquals(listOf("• Note 1: audio/ogg, 9 bytes\n• From: Alice", History.DONE, listOf(ref)),
            listOf(e.text, e.status, e.files))
    }

    /**
     * The clips sit at -20 s (1 byte), +700 s (2 bytes), +60 s (3 bytes) and -10 s (4 bytes)
     * around the entry, two of them in the 202612 subfolder. The test expects only the 4-byte one
     * to be summarized.
     */
    @Test fun entryWithoutFilesTakesTheEarliestClipAroundItsTime() {
        clip(root, "$notes/PTT-early.opus", at - 20_000, 1)
        clip(root, "$notes/PTT-late.opus", at + 700_000, 2)
        clip(root, "$notes/202612/PTT-second.opus", at + 60_000, 3)
        clip(root, "$notes/202612/PTT-first.opus", at - 10_000, 4)
        grant()
        // A row titled with the fallback voice name gives a summary with no From line.
        val id = History.add(ctx, "🎙️ " + ctx.getString(R.string.voice_fallback), "", History.PENDING, at = at)
        assertEquals(null to true, retry(id))
        val e = History.get(ctx, id)!!
        assertEquals("• Note 1: audio/ogg, 4 bytes", e.text)
        // Each files reference ends in the file name after "|".
        assertEquals(listOf("PTT-first.opus"), e.files.map { it.substringAfter("|") })
    }

    @Test fun noClipLeavesTheEntryAsItWas() {
        // The only clip is an hour after the entry. Retry reports voice_retry_not_found and the
        // row stays exactly as before.
        clip(root, "$notes/PTT-elsewhere.opus", at + 3600_000)
        grant()
        val id = History.add(ctx, "🎙️ Bob", "network", History.FAILED, at = at)
        val before = History.get(ctx, id)
        assertEquals(ctx.getString(R.string.voice_retry_not_found) to true, retry(id))
        assertEquals(before, History.get(ctx, id))
    }

    @Test fun spentQuotaGivesQuotaReached() {
        // A backend with quota 0 refuses the summary, and Retry reports quota_reached as its
        // error.
        backend.close(); backend = backend(0)
        clip(root, "$notes/PTT-a.opus", at)
        grant()
        val id = History.add(ctx, "🎙️ Bob", "network", History.FAILED, at = at)
        assertEquals(ctx.getString(R.string.quota_reached) to true, retry(id))
    }
}
