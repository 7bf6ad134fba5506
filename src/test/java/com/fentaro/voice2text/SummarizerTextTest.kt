/*
 * Checks Summarizer's text rules. clean turns a reply into plain bullets. asReply makes a chat
 * reply whose footer language follows the title, falling back to the default locale, and which
 * drops the footer for the plan in the cached account.
 */
package com.fentaro.voice2text

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SummarizerTextTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun cleanDropsMicTitleAndAsterisks() {
        // The mic line goes, "- " at a line start becomes "• ", asterisks go, and a dash mid-line
        // stays.
        assertEquals("• one two\nplain - dash", Summarizer.clean("🎙️ *Summary*\n- one *two*\nplain - dash"))
        assertEquals("x\n• kept", Summarizer.clean("x\n*- kept*"))
    }

    @Test fun replyAddsSenderAndFooterInTheTitlesLanguage() {
        // A French title gives a French footer in the default locale, and the sender goes in
        // parentheses after the title. The German case has neither a sender nor a telling title.
        assertEquals("🤖 *Résumé* (Alice)\n- a\n\n_Résumé par Voice 2 Text_ 👉 https://voice2text.example",
            Summarizer.asReply(ctx, "🎙️*Résumé*\n- a", "Alice"))
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMAN)
            assertEquals("🤖 *Notes*\n\n_Zusammengefasst mit Voice 2 Text_ 👉 https://voice2text.example",
                Summarizer.asReply(ctx, "*Notes*"))
        } finally { Locale.setDefault(before) }
    }

    @Test fun paidPlanGetsNoFooter() {
        ctx.getSharedPreferences("account", 0).edit().putString("me", """{"quota":{"plan":"mega"}}""").commit()
        // With the cached plan "mega" no footer is added.
        assertEquals("🤖 *Summary*", Summarizer.asReply(ctx, "*Summary*"))
    }
}
