/*
 * Turns vertical finger movement on a bottom sheet into drag callbacks and reports touches outside
 * the window. Each DOWN is sorted by where it lands relative to the sheet's top edge: scrim,
 * header strip or list. Later MOVEs decide through wantsDrag whether to take the gesture from the
 * children. Once dragging, onTouchEvent sends the total vertical offset to onDrag and a release
 * velocity to onDragEnd. Both touch paths add to the same short time window of position samples,
 * which is read once when the finger lifts.
 */
package org.cyretia.android.overlay

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.collections.ArrayDeque
import kotlin.math.abs

internal class SheetFrame(
    context: Context,
    private val sheetHeight: () -> Float,
    private val expanded: () -> Boolean,
    private val listCanScrollUp: () -> Boolean,
    private val onDragStart: () -> Unit,
    private val onDrag: (totalDy: Float) -> Unit,
    private val onDragEnd: (velocity: Float) -> Unit,
    private val onOutside: () -> Unit,
) : FrameLayout(context) {

    companion object {
        /** Height pinned at the sheet top that always drags. */
        const val HEADER_ZONE_DP = 84
        private const val VELOCITY_WINDOW_MS = 100L
    }

    /**
     * Vertical travel must exceed this many pixels before a drag can begin, so taps and small
     * jitters stay with the children.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val headerZone = HEADER_ZONE_DP * resources.displayMetrics.density

    /**
     * Stays NONE only until the first DOWN; onTouchEvent declines a DOWN while it is NONE.
     */
    private var region = Region.NONE
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    // ACTION_OUTSIDE comes from the window, not a view under the touch point,
    // so it has to be caught here rather than in onTouchEvent.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
            onOutside()
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Deltas use raw screen coordinates, which do not depend on this view's own
                // position.
                downX = ev.rawX
                downY = ev.rawY
                dragging = false
                samples.clear()
                addSample(ev)
                // For example, a height of 2000 and a sheet of 800 put the top at 1200. With the
                // 84dp header at density 2.5, which is 210px, y below 1200 is scrim, 1200 to 1409
                // is header and the rest is list.
                val top = height - sheetHeight()
                region = when {
                    ev.y < top -> Region.SCRIM
                    ev.y < top + headerZone -> Region.HEADER
                    else -> Region.LIST
                }
                return false // let children see the touch first
            }
            MotionEvent.ACTION_MOVE -> {
                addSample(ev)
                if (!dragging && wantsDrag(ev.rawX - downX, ev.rawY - downY)) {
                    startDrag()
                    return true // ours now; MOVEs reach onTouchEvent directly
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Claiming the DOWN keeps later events coming here when no child took the touch, so a
            // touch on the scrim or header can still turn into a drag.
            MotionEvent.ACTION_DOWN -> return region != Region.NONE

            MotionEvent.ACTION_MOVE -> {
                addSample(ev)
                // Whoever owns the gesture handles it; this is also the first
                // move after onInterceptTouchEvent claimed the stream.
                if (!dragging && wantsDrag(ev.rawX - downX, ev.rawY - downY)) {
                    startDrag()
                }
                // This is the offset from the DOWN point, not the step since the last move, so it
                // includes the slop already travelled.
                if (dragging) onDrag(ev.rawY - downY)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                addSample(ev)
                if (dragging) {
                    dragging = false
                    // A cancel reports zero velocity, so the receiver settles without a fling.
                    onDragEnd(if (ev.actionMasked == MotionEvent.ACTION_CANCEL) 0f else velocity())
                }
            }
        }
        return true
    }

    private val samples = ArrayDeque<Pair<Long, Float>>()

    private fun startDrag() {
        dragging = true
        // Stops ancestors from intercepting the rest of the gesture.
        parent?.requestDisallowInterceptTouchEvent(true)
        onDragStart()
    }

    private fun wantsDrag(dx: Float, dy: Float): Boolean {
        // Only mostly vertical moves past slop qualify; dx 30 with dy 20 never drags.
        if (abs(dy) <= slop || abs(dy) <= abs(dx)) return false
        return when (region) {
            Region.HEADER -> true
            // Upward drags the sheet until it's expanded; downward drags it
            // once the list is at its top.
            Region.LIST -> dy < 0 && !expanded() || dy > 0 && !listCanScrollUp()
            else -> false
        }
    }

    private fun addSample(ev: MotionEvent) {
        samples.addLast(ev.eventTime to ev.rawY)
        // At least two samples are always kept. For samples at 0, 40, 90 and 150 ms, the add at
        // 150 drops 0 and 40, which are more than 100 ms old, and keeps 90.
        while (samples.size > 2 && ev.eventTime - samples.first().first > VELOCITY_WINDOW_MS) {
            samples.removeFirst()
        }
    }

    /** Px/sec across the samples kept from the last [VELOCITY_WINDOW_MS]. */
    private fun velocity(): Float {
        if (samples.size < 2) return 0f
        val (t0, y0) = samples.first()
        val (t1, y1) = samples.last()
        val dt = t1 - t0
        // For example, rawY falling from 500 to 400 over 50 ms gives -2000, so upward movement is
        // negative.
        return if (dt > 0) (y1 - y0) * 1000f / dt else 0f
    }

    private enum class Region { NONE, SCRIM, HEADER, LIST }
}
