package br.com.ralratro.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * Ticker em faixa — texto rolando da direita pra esquerda, loop infinito.
 * Velocidade e espaçamento proporcionais à largura da View.
 */
class MarqueeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    private var offset = 0f
    private var lastFrame = 0L

    private var text: String = ""

    fun setText(value: String) {
        if (value == text) return
        text = value
        // Restarts at the right edge; before layout the width is 0, and onSizeChanged sets it
        // again.
        offset = width.toFloat()
        lastFrame = 0L
        invalidate()
    }

    private val gap get() = width * 0.30f         // entre repetições do texto
    private val speed get() = width * 0.12f       // pixels por segundo (proporcional à largura)

    fun setStyle(sizePx: Float, color: Int) {
        paint.textSize = sizePx
        paint.color = color
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        offset = w.toFloat()                      // (re)nasce na borda direita
    }

    override fun onDraw(canvas: Canvas) {
        if (text.isEmpty() || width == 0) return
        val now = System.nanoTime()

        // Avanço em tempo real, independente da cadência de quadros.
        if (lastFrame != 0L) offset -= speed * ((now - lastFrame) / 1e9f)
        lastFrame = now

        val textW = paint.measureText(text)
        // The wrap moves by one text width plus gap, so the copies land where the next one already
        // was. Example: width 1000 gives a gap of 300 and a speed of 120 px/s; with a 500 px text,
        // the wrap happens below -800 and adds 800.
        while (offset < -textW - gap) offset += textW + gap  // volta repetições inteiras, sem salto visível
        // Texto centralizado na faixa, sem cortar descendente.
        val y = height / 2f - (paint.descent() + paint.ascent()) / 2f
        var x = offset
        // Draws repeats until the right edge is covered.
        while (x < width) {
            canvas.drawText(text, x, y, paint)
            x += textW + gap
        }
        postInvalidateOnAnimation()                          // próximo quadro do sistema
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lastFrame = 0L                            // retomar sem salto de posição
    }
}
