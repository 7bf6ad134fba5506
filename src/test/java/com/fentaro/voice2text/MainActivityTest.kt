/*
 * Drives MainActivity under Robolectric through its real views, found by their shown text. launch
 * takes the activity through full start-up and then idles the main looper, so the posted tour
 * start has run. Tests not about the tour call Prefs.setTourDone first, so no overlay covers the
 * screen. The retry test also starts a backend with quota 10 and a documents provider over a temp
 * folder, as RetryTest does.
 */
package com.fentaro.voice2text

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // Half a second of looper time lets scroll.post from onCreate run, so the tour is present
        // when the tests look.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return a
    }

    private fun Activity.view(res: Int): TextView? =
        window.decorView.all().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text == getString(res) }

    @Test fun firstRunTourShowsModeThenGroupsStep() {
        val a = launch()
        assertNotNull(a.view(R.string.tour_mode_title))
        a.view(R.string.tour_next)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNotNull(a.view(R.string.tour_groups_title))
        a.view(R.string.tour_done)!!.performClick()
        // The done button on the last step removes the Tour view and records completion, and a
        // second launch shows no tour.
        assertTrue(a.window.decorView.all().none { it is Tour })
        assertTrue(Prefs.tourDone(ctx))
        assertTrue(launch().window.decorView.all().none { it is Tour })
    }

    @Test fun modeAndGroupsAreKept() {
        Prefs.setTourDone(ctx)
        val a = launch()
        a.view(R.string.mode_bot)!!.performClick()
        a.view(R.string.groups_title)!!.performClick()
        assertEquals(Mode.BOT, Prefs.mode(ctx))
        // One click leaves it false, so the stored value must have started true.
        assertFalse(Prefs.replyInGroups(ctx))
    }

    @Test fun retryButtonSummarizesAFailedEntry() = backend(10).use {
        Prefs.setTourDone(ctx)
        val root = Files.createTempDirectory("storage").toFile().also { documents(it) }
        val at = System.currentTimeMillis() - 60_000
        clip(root, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes/PTT-a.opus", at)
        // The grant lets Retry reach the clip under the granted tree.
        VoiceNotes.saveGrant(ctx, tree("primary:Android/media/com.whatsapp"))
        // The failed entry is stamped at the clip's time, a minute ago, so Retry can match that
        // clip by time.
        val id = History.add(ctx, "🎙️ Ann", "network", History.FAILED, at = at)
        val a = launch()
        a.view(R.string.retry_button)!!.performClick()
        // The backend's summary of the 5-byte ogg clip with the sender line. It shows up once the
        // retry callback has refreshed the list.
        assertNotNull(await { a.window.decorView.all().filterIsInstance<TextView>().firstOrNull { it.text == "• Note 1: audio/ogg, 5 bytes\n• From: Ann" } })
        assertEquals(History.DONE, History.get(ctx, id)!!.status)
        // After success the entry is DONE and offers no retry, so the rebuilt list has no button.
        assertNull(a.view(R.string.retry_button))
    }

    @Test fun pickedTreeHidesTheGrantButtonOrIsRefused() {
        Prefs.setTourDone(ctx)
        val a = launch()
        a.view(R.string.step_files)!!.performClick()
        val picker = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // com.what is only a prefix of the package folder, so the grant is refused with a toast
        // and the button stays.
        shadowOf(a).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(tree("primary:Android/media/com.what")))
        assertEquals(ctx.getString(R.string.folder_wrong), ShadowToast.getTextOfLatestToast())
        assertNotNull(a.view(R.string.step_files))
        shadowOf(a).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(tree("primary:Android/media/com.whatsapp")))
        assertNull(a.view(R.string.step_files))
    }
}
