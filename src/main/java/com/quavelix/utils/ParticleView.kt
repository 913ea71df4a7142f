/*
 * Draws a drifting field of faint white dots. Forty particles are created once the view has been
 * laid out. Each frame, onDraw moves every particle by its velocity, reverses it at the view
 * edges, draws it, and then requests another frame, so the motion runs for as long as the view
 * keeps drawing.
 */
package com.quavelix.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import java.util.Random

class ParticleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val particles = mutableListOf<Particle>()
    private val paint = Paint().apply {
        color = Color.WHITE
        // An alpha of 50 out of 255 keeps the dots faint against whatever is behind them.
        alpha = 50
        isAntiAlias = true
    }
    private val random = Random()

    init {
        // Wait till view is measured for correct width/height
        post {
            // Positions are spread over the measured size, radii fall between 2 and 6, and each
            // velocity component falls between -1 and 1 pixels per frame.
            for (i in 0 until 40) {
                particles.add(
                    Particle(
                        x = random.nextFloat() * width,
                        y = random.nextFloat() * height,
                        radius = random.nextFloat() * 4 + 2, // 2 to 6 radius
                        vx = random.nextFloat() * 2 - 1, // -1.0 to 1.0
                        vy = random.nextFloat() * 2 - 1  // -1.0 to 1.0
                    )
                )
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (p in particles) {
            p.update(width, height)
            canvas.drawCircle(p.x, p.y, p.radius, paint)
        }
        // Requesting a redraw from inside onDraw is what advances the particles on every frame.
        invalidate()
    }

    private class Particle(var x: Float, var y: Float, var radius: Float, var vx: Float, var vy: Float) {
        fun update(width: Int, height: Int) {
            x += vx
            y += vy

            // Only the direction flips, so a particle that crosses an edge turns back over the
            // next frames instead of being clamped to the edge.
            if (x < 0 || x > width) vx *= -1
            if (y < 0 || y > height) vy *= -1
        }
    }
}
