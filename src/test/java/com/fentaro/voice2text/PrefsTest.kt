/*
 * Checks the Prefs rules that are easy to break: how excluded contacts match, how phone numbers
 * are keyed, the order of recent names, and that bad stored values fall back to defaults.
 */
package com.fentaro.voice2text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun excludedContactsMatchByNameOrPhoneId() {
        Prefs.addExcluded(ctx, "Alice", listOf("+1 (555) 123-4567", "12-34"))
        Prefs.addExcluded(ctx, "Bob")
        // Numbers are stored only as keys. "+1 (555) 123-4567" keeps its last ten digits,
        // 5551234567. "12-34" has four digits, too few, so it is dropped.
        assertEquals(listOf(Prefs.Excluded("Alice", listOf("5551234567")), Prefs.Excluded("Bob")), Prefs.excludedEntries(ctx))
        // Names match trimmed and ignoring case, and null names are skipped.
        assertTrue(Prefs.isExcluded(ctx, listOf(null, " ALICE ")))
        assertTrue(Prefs.isExcluded(ctx, listOf("Carol"), listOf("tel:+15551234567")))
        assertTrue(Prefs.isExcluded(ctx, listOf("Carol"), listOf("15551234567@s.whatsapp.net")))
        // Letters in front of the digits stop the match, unlike the tel: and @ forms above.
        assertFalse(Prefs.isExcluded(ctx, listOf("Carol"), listOf("user5551234567")))
        Prefs.removeExcluded(ctx, "alice")
        assertEquals(listOf("Bob"), Prefs.excluded(ctx))
    }

    @Test fun numberKeyNeedsEightDigitsAndKeepsTheLastTen() {
        // Seven digits, one short of eight, so null.
        assertNull(Prefs.numberKey("123-4567"))
        assertEquals("12345678", Prefs.numberKey("1234-5678"))
        // The digits are 3312345678901, thirteen of them; the last ten are 2345678901.
        assertEquals("2345678901", Prefs.numberKey("+33 12345678901@s.whatsapp.net"))
    }

    @Test fun recentNamesSkipSelfAndMoveToFront() {
        Prefs.rememberRecent(ctx, "Ann")
        Prefs.rememberRecent(ctx, "You")
        Prefs.rememberRecent(ctx, "Ben")
        Prefs.rememberRecent(ctx, "ann")
        // "You" is not kept, and "ann" replaces the earlier "Ann" at the front, so names compare
        // ignoring case.
        assertEquals(listOf("ann", "Ben"), Prefs.recent(ctx))
    }

    @Test fun corruptValuesReadAsDefaults() {
        // v2t is the preferences file Prefs reads. A non-JSON list reads as empty and an unknown
        // mode name as REPLY, and a later set overwrites the bad value.
        ctx.getSharedPreferences("v2t", 0).edit().putString("seenVoices", "[oops").putString("mode", "LOUD").commit()
        assertEquals(emptyList<String>(), Prefs.seenVoices(ctx))
        assertEquals(Mode.REPLY, Prefs.mode(ctx))
        Prefs.setMode(ctx, Mode.BOT)
        assertEquals(Mode.BOT, Prefs.mode(ctx))
    }
}
