/*
 * Runs a guided tour as a full-size overlay. go() picks the next step whose target view is shown,
 * fills in the bubble text and progress dots, and smooth-scrolls the ScrollView toward the target.
 * After a fixed delay, reposition() reads the target's window position, sets the hole, and places
 * the bubble below the hole or, if it doesn't fit, above it. onDraw() dims everything except the
 * rounded hole. finish() resets index so a pending reposition() does nothing, then detaches the
 * overlay and calls onEnd.
 */
package com.fentaro.voice2text

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Layout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** First-run guided tour: a dimmed layer with a hole cut over the current
 *  target, a speech bubble with Skip/Next, and scrolling between steps. */
class Tour(
    private val activity: Activity,
    private val scroll: ScrollView,
    private val steps: List<Step>,
    private val onEnd: () -> Unit,
) : FrameLayout(activity) {

    /**
     * target is called again on each go() and reposition(), so it may return a different view or
     * null; a null or hidden target causes the step to be skipped.
     */
    class Step(val title: String, val body: String, val target: () -> View?)

    /**
     * A value of -1 means not started or finished, and reposition() returns early while it is
     * negative.
     */
    private var index = -1
    private var current: View? = null
    /**
     * Null while scrolling between steps, so onDraw() dims the whole layer with no cutout.
     */
    private var hole: RectF? = null

    private val ink = Color.parseColor("#26215C")
    private val deep = Color.parseColor("#3C3489")
    private val main = Color.parseColor("#534AB7")
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(165, 20, 16, 50) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(2).toFloat(); color = Color.parseColor("#AFA9EC")
    }

    private val title = text(17f, ink, true)
    private val body = text(14.5f, deep).apply { setPadding(0, dp(6), 0, dp(14)); setLineSpacing(0f, 1.2f) }
    private val dots = text(13f, main)
    private val next = text(14f, Color.WHITE, true).apply {
        background = rounded(main, 99); setPadding(dp(16), dp(8), dp(16), dp(8))
        // go() skips any later step whose target is hidden, and finishes the tour past the last
        // step.
        setOnClickListener { go(index + 1) }
    }
    private val bubble = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.WHITE, 18)
        elevation = dp(6).toFloat()
        setPadding(dp(18), dp(16), dp(18), dp(14))
        addView(title)
        addView(body)
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(dots, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(14f, main, true).apply {
                setText(R.string.tour_skip)
                setPadding(dp(12), dp(8), dp(16), dp(8))
                setOnClickListener { finish() }
            })
            addView(next)
        })
    }

    init {
        setWillNotDraw(false)
        isClickable = true                       // swallow taps while touring
        addView(bubble, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Stays hidden until reposition() has set its margins.
        bubble.visibility = INVISIBLE
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    fun start() = go(0)

    private fun go(from: Int) {
        // find the next step whose target is shown
        var i = from
        // For example, from = 2 with step 2's target gone and step 3's shown stops at i = 3.
        while (i < steps.size && steps[i].target()?.isShown != true) i++
        if (i >= steps.size) { finish(); return }
        index = i
        val step = steps[i]
        title.text = step.title
        body.text = step.body
        // Only steps whose targets are shown now get a dot, and the current step's dot is filled.
        val realOnes = steps.indices.filter { steps[it].target()?.isShown == true }
        dots.text = realOnes.joinToString(" ") { if (it == i) "●" else "○" }
        dots.setTextColor(main)
        next.text = activity.getString(if (realOnes.lastOrNull() == i) R.string.tour_done else R.string.tour_next)

        // target() is called again here, so if it now returns null the tour ends.
        val target = step.target() ?: run { finish(); return }
        current = target
        val r = Rect(); target.getDrawingRect(r)
        // Converts the rect into ScrollView content coordinates so it can serve as a scroll
        // position.
        scroll.offsetDescendantRectToMyCoords(target, r)
        // For example, a top of 900 in a 1600-tall ScrollView gives scrollY 500, and the result is
        // clamped at 0 near the top.
        val scrollY = (r.top - scroll.height / 4).coerceAtLeast(0)
        bubble.visibility = INVISIBLE
        hole = null; invalidate()
        scroll.smoothScrollTo(0, scrollY)
        // The delay gives the smooth scroll time to settle before window positions are read.
        postDelayed({ reposition() }, 380)
    }

    /** Re-measure the hole + bubble against the (possibly new) target. */
    fun reposition() {
        if (index < 0) return
        val t = steps[index].target()
        // Falls back to the previous target if the step's target is now hidden; if neither is
        // shown, moves on to the next step.
        val target = if (t?.isShown == true) t else current?.takeIf { it.isShown }
        if (target == null) { go(index + 1); return }
        current = target

        val layoutLoc = IntArray(2); getLocationInWindow(layoutLoc)
        val loc = IntArray(2); target.getLocationInWindow(loc)
        val l = (loc[0] - layoutLoc[0]).toFloat()
        val t0 = (loc[1] - layoutLoc[1]).toFloat()
        // Hole hugs the text width when the target is a background-less
        // text label; otherwise it wraps the whole view.
        val textW = textWidth(target)
        hole = if (textW != null && target.background == null) {
            val padX = dp(8).toFloat(); val padY = dp(4).toFloat()
            val left = l + target.paddingLeft
            // Caps the hole at the view's content edge.
            val right = minOf(l + target.width - target.paddingRight, left + textW)
            RectF(left - padX, t0 + target.paddingTop - padY,
                right + padX, t0 + target.height - target.paddingBottom + padY)
        } else {
            val pad = dp(4).toFloat()
            RectF(l - pad, t0 - pad, l + target.width + pad, t0 + target.height + pad)
        }

        val margin = dp(16)
        // The bubble is measured by hand, at full width less both margins, because its layout pass
        // hasn't yet run with the new text.
        bubble.measure(
            MeasureSpec.makeMeasureSpec(width - margin * 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val h = bubble.measuredHeight
        val below = hole!!.bottom + dp(12)
        // For example, with the hole bottom at 400, a 12-pixel gap, a bubble 300 tall and an
        // overlay 1000 tall: 712 ≤ 988, so the bubble goes below; otherwise it goes above the
        // hole, at least 12dp from the top.
        val top = if (below + h <= height - dp(12)) below else
            (hole!!.top - dp(12) - h).coerceAtLeast(dp(12).toFloat())
        (bubble.layoutParams as LayoutParams).run {
            leftMargin = margin; topMargin = top.toInt(); rightMargin = margin
        }
        // Reassigning the same params makes the new margins take effect.
        bubble.layoutParams = bubble.layoutParams
        bubble.visibility = VISIBLE
        invalidate()
    }

    /** Rendered width of the target's text, for hug-the-text holes. */
    private fun textWidth(v: View): Float? {
        // Accepts a TextView or a ViewGroup with exactly one TextView child; anything else returns
        // null and gets the whole-view hole.
        val tv = v as? TextView ?: (v as? ViewGroup)?.takeIf { it.childCount == 1 }
            ?.getChildAt(0) as? TextView ?: return null
        val layout = tv.layout ?: run {
            // When there is no Layout yet, each text line is measured with the view's paint and
            // the widest one is used.
            return tv.text.toString().split('\n').maxOf { line -> tv.paint.measureText(line) }
        }
        return (0 until layout.lineCount).maxOf { i -> layout.getLineWidth(i) }
    }

    fun finish() {
        // Resetting index first makes a pending reposition() return early.
        index = -1
        (parent as? ViewGroup)?.removeView(this)
        onEnd()
    }

    override fun onDraw(canvas: Canvas) {
        val path = Path().apply {
            // EVEN_ODD leaves the area where the hole overlaps the full rectangle unfilled.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            hole?.let { addRoundRect(it, dp(16).toFloat(), dp(16).toFloat(), Path.Direction.CW) }
        }
        canvas.drawPath(path, shade)
        hole?.let { canvas.drawRoundRect(it, dp(16).toFloat(), dp(16).toFloat(), ring) }
    }

    private fun text(size: Float, color: Int, bold: Boolean = false) =
        TextView(activity).apply {
            textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    private fun rounded(color: Int, radiusDp: Int) =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(radiusDp).toFloat() }
}
