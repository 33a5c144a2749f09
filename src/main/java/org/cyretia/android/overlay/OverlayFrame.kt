/*
 * Wraps overlay content in a FrameLayout that turns one touch stream into drag callbacks and
 * outside-tap dismissal. dispatchTouchEvent records the raw down point and measures each move
 * against the system touch slop. Once a move passes the slop, it sends a synthetic cancel to the
 * children and calls onDragStart. Later moves go to onDrag as offsets from the down point, and an
 * up or cancel ends the drag through onDragEnd. The down position and the dragging flag live for
 * one gesture and are reset on every down.
 */
package org.cyretia.android.overlay

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

/**
 * Drag + outside-tap recognizer for the pill.
 *
 * Past the slop it cancels the gesture for this view and its descendants, so a
 * dragged pill can't leave a child pressed for the rest of the gesture.
 * Events that belong to a drag are consumed.
 */
internal class OverlayFrame(
    context: Context,
    private val draggable: Boolean,
    private val onDragStart: () -> Unit = {},
    private val onDrag: (dx: Float, dy: Float, rawX: Float, rawY: Float) -> Unit = { _, _, _, _ -> },
    private val onDragEnd: (cancelled: Boolean) -> Unit = {},
    private val onOutside: () -> Unit = {},
) : FrameLayout(context) {

    // The distance in pixels a finger must travel from the down point before a move counts as a
    // drag.
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Outside touches dismiss and are consumed.
        if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
            onOutside()
            return true
        }
        if (!draggable) return super.dispatchTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - downX
                val dy = ev.rawY - downY
                // Example with a slop of 16: dx 10, dy 12 gives about 15.6 and stays a tap, while
                // dx 12, dy 12 gives about 17 and starts the drag.
                if (!dragging && hypot(dx, dy) > slop) {
                    dragging = true
                    // Cancel the gesture all the way down before moving anything — a
                    // dragged pill must not leave a child long-pressed or pressed.
                    val cancel = MotionEvent.obtain(ev)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.dispatchTouchEvent(cancel)
                    cancel.recycle()
                    onDragStart()
                }
                if (dragging) onDrag(dx, dy, ev.rawX, ev.rawY)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    // cancelled is true only when the system cancelled the gesture, so callers can
                    // tell a real drop from an aborted one.
                    onDragEnd(ev.actionMasked == MotionEvent.ACTION_CANCEL)
                    return true
                }
            }
        }
        // Taps below the slop still reach the children.
        return if (dragging) true else super.dispatchTouchEvent(ev)
    }
}
