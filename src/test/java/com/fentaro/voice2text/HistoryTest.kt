/*
 * Checks History's row lifecycle, its retry rule and its handling of a corrupt file, using the
 * app's files dir under Robolectric.
 */
package com.fentaro.voice2text

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun pendingRowsEndDoneOrFailed() {
        val a = History.add(ctx, "🎙️ Alice", "", History.PENDING)
        val b = History.add(ctx, "🎙️ Bob", "", History.PENDING)
        // done returns the same id that add gave. The finished row takes the new title and text.
        assertEquals(a, History.done(ctx, a, "Alice", "hello"))
        History.fail(ctx, b, "network")
        assertEquals(History.Entry(a, "Alice", "hello"), History.get(ctx, a))
        assertEquals(History.FAILED to "network", History.get(ctx, b)!!.let { it.status to it.text })
        // The row added later lists first.
        assertEquals(listOf(b, a), History.all(ctx).map { it.id })
    }

    @Test fun retryIsOfferedForFailedSkippedAndStaleRows() {
        val now = System.currentTimeMillis()
        assertTrue(History.Entry(now, "t", "x", History.FAILED).canRetry)
        assertTrue(History.Entry(now, "t", "x", History.SKIPPED).canRetry)
        // A pending row from eight hours ago can be retried, so a pending row that never finished
        // is not stuck.
        assertTrue(History.Entry(now - 8 * 3600_000L, "t", "", History.PENDING).canRetry)
        assertFalse(History.Entry(now, "t", "x", History.DONE).canRetry)
    }

    @Test fun corruptFileReadsAsEmpty() {
        // history.json in filesDir is the file History reads. Unparseable content reads as an
        // empty list instead of throwing.
        File(ctx.filesDir, "history.json").writeText("{not json")
        assertEquals(emptyList<History.Entry>(), History.all(ctx))
    }
}
