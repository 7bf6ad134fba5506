/*
 * Builds the main screen in code, with no layout file: a radio group for the delivery Mode, a
 * switch for replying in groups, a button that opens the folder picker, and the history list, all
 * in one ScrollView. Every control writes straight to Prefs when it changes, so the screen keeps
 * no settings of its own. refresh re-reads folder access and History and rebuilds the list after
 * creation, after a picker result and after each retry. On first run a Tour overlay is added over
 * the window once layout has run, and it records itself as done through Prefs.
 */
package com.fentaro.voice2text

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/** Main screen: the delivery mode, replies in groups, the voice-notes folder grant and the history with
 *  retry. On first run a [Tour] explains the mode and the groups switch. */
class MainActivity : Activity() {
    /**
     * These are fields because refresh runs again after the picker and after retries, and must
     * reach them outside onCreate.
     */
    private lateinit var grant: Button
    private lateinit var history: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16dp in pixels: at density 2.0 this is 32 px. It is used for the outer padding and the
        // gap above the history title.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val modes = RadioGroup(this)
        for (m in Mode.values()) {
            val label = when (m) {
                Mode.NOTIFICATION -> R.string.mode_notification
                Mode.REPLY -> R.string.mode_reply
                Mode.BOT -> R.string.mode_bot
            }
            // Each button is tagged with its Mode, so the initial check and the listener find
            // modes by tag rather than by position. RadioGroup.check needs a real id, hence
            // generateViewId.
            modes.addView(RadioButton(this).apply { id = View.generateViewId(); setText(label); tag = m })
        }
        modes.check(modes.findViewWithTag<View>(Prefs.mode(this)).id)
        // Set after the initial check, so restoring the saved mode does not write it back.
        modes.setOnCheckedChangeListener { g, id -> Prefs.setMode(this, g.findViewById<View>(id).tag as Mode) }
        val groups = Switch(this).apply {
            setText(R.string.groups_title)
            isChecked = Prefs.replyInGroups(this@MainActivity)
            // Registered after isChecked is set, so loading the stored value triggers no write.
            setOnCheckedChangeListener { _, on -> Prefs.setReplyInGroups(this@MainActivity, on) }
        }
        grant = Button(this).apply {
            setText(R.string.step_files)
            // The picked tree comes back to onActivityResult under REQUEST_TREE.
            setOnClickListener { startActivityForResult(VoiceNotes.grantIntent(), REQUEST_TREE) }
        }
        history = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(modes)
            addView(groups)
            addView(grant)
            addView(TextView(this@MainActivity).apply {
                setText(R.string.history_title); textSize = 18f; setPadding(0, pad, 0, 0)
            })
            addView(history)
        }
        val scroll = ScrollView(this).apply { addView(list) }
        setContentView(scroll)
        // Needs grant and history assigned above. It sets the grant button and fills the history
        // once.
        refresh()

        // POST_NOTIFICATIONS is a runtime permission only from API 33 on; older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)

        // post delays the tour until the scroll view is attached and laid out, so the views its
        // steps point at have their positions when it starts.
        if (!Prefs.tourDone(this)) scroll.post {
            val tour = Tour(this, scroll, listOf(
                Tour.Step(getString(R.string.tour_mode_title), getString(R.string.tour_mode_body)) { modes },
                Tour.Step(getString(R.string.tour_groups_title), getString(R.string.tour_groups_body)) { groups },
            )) { Prefs.setTourDone(this) }
            (window.decorView as ViewGroup).addView(tour, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            tour.start()
        }
    }

    /** Shows the grant button while no Voice Notes folder is readable, and lists the history. */
    private fun refresh() {
        // Re-checked on every refresh, so a grant saved in onActivityResult hides the button at
        // once.
        grant.visibility = if (VoiceNotes.canRead(this)) View.GONE else View.VISIBLE
        // The list is rebuilt from scratch each time. An entry whose status no longer allows a
        // retry loses its button on the next refresh.
        history.removeAllViews()
        val entries = History.all(this)
        if (entries.isEmpty()) history.addView(TextView(this).apply { setText(R.string.history_empty) })
        for (e in entries) {
            history.addView(TextView(this).apply { text = e.title; setTypeface(typeface, Typeface.BOLD) })
            history.addView(TextView(this).apply { text = e.text })
            // Only entries whose canRetry holds get a button; HistoryTest expects that for failed,
            // skipped and stale pending rows.
            if (e.canRetry) history.addView(Button(this).apply {
                setText(R.string.retry_button)
                setOnClickListener {
                    // Disabled on the first tap so a second tap cannot start another retry of the
                    // same entry while the first runs.
                    isEnabled = false
                    // The callback gets null on success or a message to show. RetryTest expects it
                    // on the main thread, which the toast and view changes need. Either way the
                    // list is rebuilt from History.
                    Retry.run(this@MainActivity, e) { err ->
                        err?.let { Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show() }
                        refresh()
                    }
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val tree = data?.data
        // Other request codes, a cancelled picker and a result with no URI are ignored.
        if (requestCode != REQUEST_TREE || resultCode != RESULT_OK || tree == null) return
        // saveGrant returns false for a tree that does not cover the voice notes folder.
        // MainActivityTest has primary:Android/media/com.what refused and
        // primary:Android/media/com.whatsapp accepted.
        if (!VoiceNotes.saveGrant(this, tree)) Toast.makeText(this, R.string.folder_wrong, Toast.LENGTH_LONG).show()
        refresh()
    }

    private companion object {
        const val REQUEST_TREE = 1
        const val REQUEST_NOTIFICATIONS = 2
    }
}
