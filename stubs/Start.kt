// The app's start here, where Robolectric stands in for the phone: shares a voice note to ShareActivity with
// the summary stand-in as the backend, and prints the notification that comes of it.
// Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.app.Notification
import android.content.Intent
import android.net.Uri
import com.fentaro.voice2text.ShareActivity
import com.fentaro.voice2text.awaitNotification
import com.fentaro.voice2text.backend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() = backend(10).use {
        val ctx = RuntimeEnvironment.getApplication()
        val clip = File(ctx.cacheDir, "PTT-20261216-WA0001.opus").apply { writeBytes(ByteArray(2048)) }
        Robolectric.buildActivity(ShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("audio/ogg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip))).create()
        val n = awaitNotification(ctx)
        println("Notification: ${n?.extras?.getString(Notification.EXTRA_TITLE)}\n${n?.extras?.getString(Notification.EXTRA_TEXT)}")
    }
}
