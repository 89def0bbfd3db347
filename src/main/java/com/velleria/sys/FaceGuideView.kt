/*
 * Draws a centred oval outline with one line of text under it. Both are sized from the view's
 * current width and height on each draw. setGuideLabel stores the text and invalidates the view,
 * so the next onDraw shows it.
 */
package com.velleria.sys

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** 人脸引导框：居中的椭圆轮廓，下方是提示文字 */
class FaceGuideView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var label = ""
        private set

    private val density = resources.displayMetrics.density

    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
        color = Color.WHITE
    }

    // 白字黑影，在相机画面上也能看清
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 18 * density
        setShadowLayer(4 * density, 0f, 0f, Color.BLACK)
    }

    fun setGuideLabel(label: String) {
        this.label = label
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The oval's width is the smaller of 60% of the view width and 45% of the height, and its
        // height is 1.3 times that width. For example, 1000×2000 px gives min(600, 900) = 600 wide
        // and 780 tall, so the oval never exceeds 58.5% of the height.
        val ovalW = minOf(width * 0.6f, height * 0.45f)
        val ovalH = ovalW * 1.3f
        val left = (width - ovalW) / 2
        val top = (height - ovalH) / 2
        canvas.drawOval(left, top, left + ovalW, top + ovalH, outlinePaint)
        // The baseline sits 1.5 text sizes below the oval's bottom and is centred horizontally
        // through the CENTER alignment.
        canvas.drawText(label, width / 2f, top + ovalH + labelPaint.textSize * 1.5f, labelPaint)
    }
}
