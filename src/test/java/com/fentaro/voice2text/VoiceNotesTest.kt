/*
 * Checks VoiceNotes against a documents provider serving a temp folder laid out like the app's
 * media folders. The grant test covers which picked trees are accepted. The listing test places
 * clips in the root, dated subfolders and an audio folder with chosen times and sizes. It checks
 * what newerThan, latest and read return, and in what order.
 */
package com.fentaro.voice2text

import android.net.Uri
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceNotesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val root = Files.createTempDirectory("storage").toFile().also { documents(it) }
    private val notes = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes"
    private val audio = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Audio"

    @Test fun grantCoversVoiceNotesFolderOrItsParents() {
        assertFalse(VoiceNotes.canRead(ctx))
        // A tree from another authority is refused, and so is com.what, a mere prefix of the
        // package folder.
        assertFalse(VoiceNotes.saveGrant(ctx, Uri.parse("content://other.provider/tree/primary%3AAndroid")))
        assertFalse(VoiceNotes.saveGrant(ctx, tree("primary:Android/media/com.what")))
        assertFalse(VoiceNotes.canRead(ctx))
        assertTrue(VoiceNotes.saveGrant(ctx, tree("primary:Android/media/com.whatsapp")))
        assertTrue(VoiceNotes.canRead(ctx))
        assertTrue(VoiceNotes.covers(ctx, "com.whatsapp"))
        // The com.whatsapp grant does not reach com.whatsapp.w4b, a sibling folder.
        assertFalse(VoiceNotes.covers(ctx, "com.whatsapp.w4b"))
    }

    @Test fun listsRootAndTwoNewestSubfolders() {
        clip(root, "$notes/PTT-root.opus", 4000)
        clip(root, "$notes/202601/PTT-old-folder.opus", 5000)
        clip(root, "$notes/202650/PTT-b.opus", 3000)
        clip(root, "$notes/202651/PTT-a.OGG", 2000)
        clip(root, "$notes/202651/PTT-empty.opus", 6000, 0)
        clip(root, "$notes/202651/notes.txt", 6000)
        clip(root, "$notes/202651/PTT-too-old.opus", 1000)
        clip(root, "$audio/AUD-song.mp3", 7000, 3)
        clip(root, "$audio/sub/AUD-deep.mp3", 8000)
        // Granting Media, a parent of the notes folder, is enough.
        VoiceNotes.saveGrant(ctx, tree("primary:Android/media/com.whatsapp/WhatsApp/Media"))
        // With bound 1000, PTT-too-old at 1000 is not newer, PTT-empty has zero bytes, notes.txt
        // is not audio, and 202601 is not one of the two newest subfolders. The three left come by
        // time: 2000, 3000, 4000.
        assertEquals(listOf("PTT-a.OGG", "PTT-b.opus", "PTT-root.opus"), VoiceNotes.newerThan(ctx, 1000).map { it.name })
        // The audio mode lists only the top of the audio folder, so sub/AUD-deep.mp3 is left out.
        assertEquals(listOf("AUD-song.mp3"), VoiceNotes.newerThan(ctx, 0, "com.whatsapp", true).map { it.name })
        // PTT-root at 4000 is the newest of the notes listed. The newer files are excluded above,
        // so they do not count.
        val latest = VoiceNotes.latest(ctx)!!
        assertEquals("PTT-root.opus", latest.name)
        assertArrayEquals(ByteArray(5), VoiceNotes.read(ctx, latest))
    }

    @Test fun mimeAndAudioFileFollowTheName() {
        fun note(name: String) = VoiceNotes.Note(Uri.EMPTY, name, 0, 0)
        // Only the name matters: extensions match ignoring case. The AUD-1.mp3 name counts as an
        // audio file and PTT-1.opus does not.
        assertEquals("audio/mp4", VoiceNotes.mime(note("x.M4A")))
        assertEquals("audio/ogg", VoiceNotes.mime(note("x.opus")))
        assertEquals("audio/mpeg", VoiceNotes.mime(note("x.mp3")))
        assertTrue(VoiceNotes.isAudioFile(note("AUD-1.mp3")))
        assertFalse(VoiceNotes.isAudioFile(note("PTT-1.opus")))
    }
}
