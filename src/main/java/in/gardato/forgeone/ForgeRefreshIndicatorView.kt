package `in`.gardato.forgeone

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

class ForgeRefreshIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val density   = resources.displayMetrics.density
    private val strokeW   = 2.5f * density

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.STROKE
        strokeWidth = strokeW
        strokeCap   = Paint.Cap.ROUND
        color       = Color.parseColor(BRAND_COLOR)
    }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.STROKE
        strokeWidth = strokeW
        strokeCap   = Paint.Cap.ROUND
        color       = Color.parseColor(TRACK_COLOR)
    }

    private val arcRect = RectF()

    private var pullProgress  = 0f    // 0f–1f
    private var spinning      = false
    private var reachedThreshold = false  // fires the pop ONCE per pull

    private var spinAnimator:   ValueAnimator? = null
    private var bounceAnimator: ValueAnimator? = null

    init {
        alpha  = 0f
        scaleX = 0.6f
        scaleY = 0.6f
    }

    /**
     * 0f = fully faded / hidden
     * 1f = threshold reached — full color, full size
     * Between = fade-in arc, rotates with drag
     */
    fun setPullProgress(progress: Float) {
        // While spinning, drag updates are ignored so they cannot overwrite the full-size,
        // full-alpha spin state.
        if (spinning) return

        pullProgress = progress.coerceIn(0f, 1f)

        // Fade arc in continuously as user pulls
        alpha  = pullProgress

        // Scale grows slightly — from 0.6 to 1.0 as it approaches threshold
        val s  = 0.6f + (pullProgress * 0.4f)
        // Example: progress 0.5 gives scale 0.6 + 0.2 = 0.8.
        scaleX = s
        scaleY = s

        // Rotate arc proportionally to pull distance (up to ~190 degrees)
        rotation = pullProgress * 190f

        // Fire threshold bounce once when fully triggered
        if (pullProgress >= 1f && !reachedThreshold) {
            reachedThreshold = true
            playThresholdBounce()
        } else if (pullProgress < 0.98f) {
            // Re-arming only below 0.98 rather than below 1 keeps small drag jitter around the
            // threshold from firing the bounce again.
            reachedThreshold = false  // reset so next pull can trigger again
        }

        invalidate()
    }

    /** Quick pop — scale bumps to 1.18 and settles back to 1.0. Fires once at 100%. */
    private fun playThresholdBounce() {
        // Cancelling first keeps two bounces from fighting over scaleX and scaleY.
        bounceAnimator?.cancel()
        // Ends at 1, which matches the scale setPullProgress gives at full progress.
        bounceAnimator = ValueAnimator.ofFloat(1f, 1.18f, 1f).apply {
            duration = 220
            addUpdateListener { animator ->
                val bounceScale = animator.animatedValue as Float
                scaleX = bounceScale
                scaleY = bounceScale
            }
            start()
        }
    }

    fun startSpin() {
        spinning = true
        alpha    = 1f
        scaleX   = 1f
        scaleY   = 1f

        spinAnimator?.cancel()
        spinAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration      = 850
            repeatCount   = ValueAnimator.INFINITE
            interpolator  = LinearInterpolator()
            addUpdateListener { rotation = it.animatedValue as Float }
            start()
        }
        invalidate()
    }

    fun stopSpin() {
        // Leaves alpha, scale and rotation as they are; reset() returns the view to its hidden
        // state.
        spinning = false
        spinAnimator?.cancel()
    }

    fun reset() {
        spinning         = false
        reachedThreshold = false
        pullProgress     = 0f
        spinAnimator?.cancel()
        bounceAnimator?.cancel()
        alpha    = 0f
        scaleX   = 0.6f
        scaleY   = 0.6f
        rotation = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Insetting by the stroke width keeps the round-capped stroke inside the view bounds.
        arcRect.set(strokeW, strokeW, width - strokeW, height - strokeW)
        canvas.drawArc(arcRect, 0f, 360f, false, trackPaint)
        // While pulling: arc grows from 40° to 270°.
        // While spinning: show a 100° leading arc.
        val sweep = if (spinning) 100f else (40f + pullProgress * 230f)
        // Starting at -90° puts the arc's start at 12 o'clock. Example: progress 0.5 gives a sweep
        // of 40 + 115 = 155°.
        canvas.drawArc(arcRect, -90f, sweep, false, arcPaint)
    }

    override fun onDetachedFromWindow() {
        // The spin repeats forever, so it must be cancelled when the view leaves the window.
        spinAnimator?.cancel()
        bounceAnimator?.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val BRAND_COLOR = "#E8500A"
        private const val TRACK_COLOR = "#F4DACB"
    }
}
