// The app's start here, where Robolectric stands in for the phone: shares a voice note to ShareActivity with
// the summary stand-in as the backend and prints the notification that comes of it, then opens the main
// screen as the launcher does and prints what it shows (on first run, with the tour over it).
// Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.fentaro.voice2text.MainActivity
import com.fentaro.voice2text.ShareActivity
import com.fentaro.voice2text.all
import com.fentaro.voice2text.awaitNotification
import com.fentaro.voice2text.backend
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() = backend(10).use {
        val ctx = RuntimeEnvironment.getApplication()
        val clip = File(ctx.cacheDir, "PTT-20261216-WA0001.opus").apply { writeBytes(ByteArray(2048)) }
        Robolectric.buildActivity(ShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("audio/ogg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip))).create()
        val n = awaitNotification(ctx)
        println("Notification: ${n?.extras?.getString(Notification.EXTRA_TITLE)}\n${n?.extras?.getString(Notification.EXTRA_TEXT)}")

        val screen = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        println("\nMain screen:\n" + screen.window.decorView.all().filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text })
    }
}
