/*
 * Makes a FloatingActionButton draggable inside its parent and draws its contentDescription over
 * the icon. The view is its own touch listener. A press stores the finger's screen position and
 * its offset to the view's corner. Each move places the view at finger plus offset, clamped to the
 * parent. A release close to the press point becomes performClick().
 */
package cn.gov.brinotia.main.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * 可拖动的悬浮扫描按钮；没有拖动的点按仍然触发点击
 */
class MovableFloatingActionButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FloatingActionButton(context, attrs, defStyleAttr), View.OnTouchListener {
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * These hold the view position minus the raw touch at press. A view at x=100 pressed at
     * rawX=130 gives dX=-30, so a finger at 200 puts the view at x=170.
     */
    private var dX = 0f
    private var dY = 0f
    private val wordPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics)
    }

    init {
        setOnTouchListener(this)
    }

    // 在图标上写出按钮的文字（contentDescription）
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val word = contentDescription ?: return
        // Ascent is negative, so subtracting half of ascent+descent centres the glyphs. With
        // ascent -10 and descent 3, the baseline lands 3.5 px below the middle.
        canvas.drawText(word.toString(), width / 2f, height / 2f - (wordPaint.ascent() + wordPaint.descent()) / 2, wordPaint)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                dX = view.x - downRawX
                dY = view.y - downRawY
            }
            MotionEvent.ACTION_MOVE -> {
                // 限制在父视图范围内
                val parent = view.parent as View
                // If the parent is narrower than the view, the upper bound goes negative and max
                // pins x at 0.
                view.x = Math.max(0f, Math.min((parent.width - view.width).toFloat(), event.rawX + dX))
                view.y = Math.max(0f, Math.min((parent.height - view.height).toFloat(), event.rawY + dY))
            }
            MotionEvent.ACTION_UP -> {
                // Distance is measured from the press point, not the last move, so a drag that
                // returns near its start still clicks. Both axes must stay under 10 px.
                if (Math.abs(event.rawX - downRawX) < CLICK_DRAG_TOLERANCE && Math.abs(event.rawY - downRawY) < CLICK_DRAG_TOLERANCE) {
                    performClick()
                }
            }
            else -> return super.onTouchEvent(event)
        }
        // Consuming down, move and up keeps the base class from handling them, so a tap clicks
        // through performClick above.
        return true
    }

    companion object {
        private const val CLICK_DRAG_TOLERANCE = 10f
    }
}
