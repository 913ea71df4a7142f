/*
 * A scratch card that draws a grey rounded panel labelled "SCRATCH HERE" over whatever lies behind
 * it, using an offscreen bitmap that is built once the view has a positive size. Finger drags are
 * drawn into that bitmap with a clearing paint, which erases its pixels. Each lift, and each move
 * after 50 drawn segments, samples 100 random pixels. Once more than 30 are fully transparent the
 * card marks itself revealed, stops drawing the overlay, ignores touches and fires
 * onScratchComplete. reset rebuilds the panel, and forceReveal hides it without firing the
 * callback.
 */
package com.quavelix.customs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ScratchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var onScratchComplete: (() -> Unit)? = null
    var isScratchEnabled = true

    private var scratchBitmap: Bitmap? = null
    private var scratchCanvas: Canvas? = null
    private val scratchPath = Path()
    /**
     * With CLEAR mode the stroke sets pixels to transparent whatever its colour, and the 90-pixel
     * round-capped stroke erases a wide, smooth band.
     */
    private val scratchPaint: Paint
    private val overlayPaint: Paint

    private var isRevealed = false
    private var mX = 0f
    private var mY = 0f
    /**
     * Moves shorter than 4 pixels on both axes are ignored, which keeps tiny jitter out of the
     * path.
     */
    private val TOUCH_TOLERANCE = 4f
    /**
     * Counts drawn segments; it is only reset by reset().
     */
    private var touchCount = 0

    init {
        scratchPaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            color = Color.TRANSPARENT
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 90f // Wide stroke
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        overlayPaint = Paint().apply {
            color = Color.parseColor("#C0C0C0")
            style = Paint.Style.FILL
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) setupOverlay(w, h)
    }

    private fun setupOverlay(w: Int, h: Int) {
        scratchBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        scratchCanvas = Canvas(scratchBitmap!!)
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        scratchCanvas?.drawRoundRect(rect, 30f, 30f, overlayPaint)

        val textPaint = Paint().apply {
            color = Color.parseColor("#9E9E9E")
            textSize = 60f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
        // The baseline sits 20 pixels below the centre, so the 60-pixel text appears near the
        // vertical middle.
        scratchCanvas?.drawText("SCRATCH HERE", w / 2f, h / 2f + 20f, textPaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Skipping the bitmap leaves the view transparent, exposing the content behind it.
        if (isRevealed) return
        scratchBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false here means the rest of the gesture is not delivered to this view.
        if (isRevealed || !isScratchEnabled) return false
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                scratchPath.reset()
                scratchPath.moveTo(x, y)
                mX = x
                mY = y
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(x - mX)
                val dy = Math.abs(y - mY)
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // The curve uses the previous point as its control and ends halfway to the new
                    // one, giving a smooth stroke; for example, from (0,0) to (10,4) the segment
                    // ends at (5,2).
                    scratchPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
                    mX = x
                    mY = y
                    drawScratchPath()
                }
            }
            MotionEvent.ACTION_UP -> {
                // Extends the path to the last recorded point, which the midpoint curves never
                // quite reach.
                scratchPath.lineTo(mX, mY)
                drawScratchPath()
                checkReveal()
                // Routing the gesture through performClick keeps accessibility services informed
                // of the interaction.
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun drawScratchPath() {
        scratchCanvas?.drawPath(scratchPath, scratchPaint)
        invalidate()
        touchCount++
        if (touchCount > 50) checkReveal()
    }

    private fun checkReveal() {
        if (isRevealed) return
        val bmp = scratchBitmap ?: return
        var transparentCount = 0
        val sampleSize = 100
        val w = bmp.width
        val h = bmp.height
        for (i in 0 until sampleSize) {
            val rx = (Math.random() * w).toInt()
            val ry = (Math.random() * h).toInt()
            // Because the sample points are random, the same bitmap can pass on one check and fail
            // on another; for example, 35 cleared samples out of 100 reveal the card.
            if (Color.alpha(bmp.getPixel(rx, ry)) == 0) transparentCount++
        }
        // Reveal once more than 30 of the sampled pixels are cleared
        if (transparentCount > 30) {
            isRevealed = true
            invalidate()
            onScratchComplete?.invoke()
        }
    }

    fun reset() {
        isRevealed = false
        touchCount = 0
        scratchPath.reset()
        // When the view has no size yet, onSizeChanged will build the panel later.
        if (width > 0 && height > 0) setupOverlay(width, height)
        invalidate()
    }

    fun forceReveal() {
        isRevealed = true
        invalidate()
    }
}
