package `in`.gardato.forgeone

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

/**
 * Takes a downward drag that starts while the target is at its top: the target follows the finger
 * (damped) and the indicator shows the pull. Released past the threshold, the indicator spins and
 * the refresh listener is called once; below it, everything springs back.
 */
class ForgePullToRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val density   = resources.displayMetrics.density
    private val threshold = THRESHOLD_DP * density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var target:    View? = null
    private var indicator: ForgeRefreshIndicatorView? = null
    private var canChildScrollUp: (() -> Boolean)? = null
    private var onRefresh:        (() -> Unit)? = null

    private var initialY   = 0f
    private var dragging   = false
    private var refreshing = false
    private var distance   = 0f

    private var targetAnimator: ValueAnimator? = null

    fun setTarget(view: View) {
        target = view
    }

    fun setIndicator(indicator: ForgeRefreshIndicatorView) {
        this.indicator = indicator
    }

    fun setCanChildScrollUpCallback(callback: () -> Boolean) {
        canChildScrollUp = callback
    }

    fun setOnRefreshListener(listener: () -> Unit) {
        onRefresh = listener
    }

    /** The load that the refresh started has finished. Called on every page finish. */
    fun finishRefreshing() {
        if (refreshing) endRefreshing()
    }

    /** Ends a refresh or a pull without a result. */
    fun cancelRefreshing() {
        dragging = false
        endRefreshing()
    }

    private fun canStartPull(): Boolean =
        isEnabled && !refreshing && target != null && canChildScrollUp?.invoke() != true

    /** Only a downward drag past the touch slop starts a pull. */
    private fun startDragIfPulled(ev: MotionEvent) {
        if (!dragging && ev.y - initialY > touchSlop && canStartPull()) {
            dragging = true
            initialY += touchSlop
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> startDragIfPulled(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // A WebView asks this on its own touches; honouring it would keep a pull from ever starting.
        if (target?.isNestedScrollingEnabled != false) super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Reached only when no child took the touch; stay in the gesture if a pull may start.
            MotionEvent.ACTION_DOWN -> {
                initialY = ev.y
                return canStartPull()
            }
            MotionEvent.ACTION_MOVE -> {
                startDragIfPulled(ev)
                if (dragging) moveTo(((ev.y - initialY) * DRAG_RATE).coerceIn(0f, threshold * MAX_PULL))
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    dragging = false
                    if (distance >= threshold) startRefreshing() else endRefreshing()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) cancelRefreshing()
            }
        }
        return true
    }

    private fun moveTo(newDistance: Float) {
        targetAnimator?.cancel()
        distance = newDistance
        target?.translationY = newDistance
        indicator?.setPullProgress((newDistance / threshold).coerceAtMost(1f))
    }

    private fun startRefreshing() {
        refreshing = true
        indicator?.startSpin()
        // The target rests at the threshold while the refresh runs.
        animateTargetTo(threshold)
        onRefresh?.invoke()
    }

    private fun endRefreshing() {
        refreshing = false
        indicator?.reset()
        animateTargetTo(0f)
    }

    private fun animateTargetTo(end: Float) {
        targetAnimator?.cancel()
        targetAnimator = ValueAnimator.ofFloat(distance, end).apply {
            duration     = SETTLE_DURATION
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                distance = it.animatedValue as Float
                target?.translationY = distance
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        targetAnimator?.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val THRESHOLD_DP    = 80f
        private const val DRAG_RATE       = 0.5f   // the target moves half as far as the finger
        private const val MAX_PULL        = 1.5f   // times the threshold
        private const val SETTLE_DURATION = 250L
    }
}
