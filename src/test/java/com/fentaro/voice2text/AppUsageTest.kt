/*
 * Checks AppUsage against usage events and app-op modes fed in through Robolectric's shadows.
 * event records one activity event for a package and class at a chosen time before now. The second
 * test builds a short timeline of resumes and a pause. It expects AppUsage to tell a conversation
 * screen apart from the same app's other screens and from other apps.
 */
package com.fentaro.voice2text

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

@RunWith(RobolectricTestRunner::class)
class AppUsageTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val wa = "com.whatsapp"
    private val now = System.currentTimeMillis()

    private fun event(pkg: String, cls: String, at: Long, type: Int) =
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java)).addEvent(
            EventBuilder.buildEvent().setPackage(pkg).setClass(cls).setTimeStamp(at).setEventType(type).build())

    /**
     * MODE_DEFAULT must read as not granted and only MODE_ALLOWED as granted. The settings intent
     * must target this app's own package.
     */
    @Test fun grantedOnlyWhenAllowed() {
        val ops = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName, AppOpsManager.MODE_DEFAULT)
        assertFalse(AppUsage.granted(ctx))
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(AppUsage.granted(ctx))
        assertEquals("package:" + ctx.packageName, AppUsage.settingsIntent(ctx).dataString)
    }

    @Test fun conversationOpenedAndOnScreen() {
        event(wa, "com.whatsapp.HomeActivity", now - 5000, Event.ACTIVITY_RESUMED)
        event("other.app", "x.Conversation", now - 4000, Event.ACTIVITY_RESUMED)
        // So far only HomeActivity and another package's Conversation class have resumed, so no
        // conversation of com.whatsapp counts.
        assertFalse(AppUsage.conversationOpenedSince(ctx, wa, now - 10000))
        event(wa, "com.whatsapp.Conversation", now - 3000, Event.ACTIVITY_RESUMED)
        assertTrue(AppUsage.conversationOpenedSince(ctx, wa, now - 10000))
        // The conversation resumed at now-3000, before the since bound of now-2000, so it is not
        // counted.
        assertFalse(AppUsage.conversationOpenedSince(ctx, wa, now - 2000))
        assertTrue(AppUsage.conversationOnScreen(ctx, wa))
        event(wa, "com.whatsapp.Conversation", now - 1000, Event.ACTIVITY_PAUSED)
        assertFalse(AppUsage.conversationOnScreen(ctx, wa))
        // HomeActivity resumed at -5000 gives false, Conversation resumed at -3000 gives true, and
        // its pause at -1000 gives false. The other package's event at -4000 is left out.
        assertEquals(listOf(now - 5000 to false, now - 3000 to true, now - 1000 to false),
            AppUsage.conversationChanges(ctx, now - 10000, wa))
    }
}
