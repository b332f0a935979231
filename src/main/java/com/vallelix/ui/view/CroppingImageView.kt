/*
 * An image view that scales its drawable up to cover its frame and then anchors it at the top or
 * bottom, centred horizontally. The anchor is read once from XML attributes during construction
 * into matrixType. Every time the view's frame is set, setFrame rebuilds the image matrix from the
 * new size before the frame is applied.
 */
package com.vallelix.ui.view

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import nl.vallelix.vallelix.R

class CroppingImageView : AppCompatImageView {

    private var matrixType = MatrixCropType.TOP_CENTER

    /**
     * Maps the integer stored in the XML attribute to an anchor; any unknown value falls back to
     * TOP_CENTER.
     */
    private enum class MatrixCropType(private val value: Int) {
        TOP_CENTER(0),
        BOTTOM_CENTER(1);

        companion object {
            fun fromValue(value: Int): MatrixCropType {
                for (matrixCropType in values()) {
                    if (value == matrixCropType.value) {
                        return matrixCropType
                    }
                }
                return TOP_CENTER
            }
        }
    }

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    /**
     * With no attributes (code-only construction), the default TOP_CENTER stays. Index 0 of the
     * styleable is read with a default of 0, so a missing attribute also gives TOP_CENTER.
     */
    private fun init(attrs: AttributeSet?) {
        attrs?.let {
            val typedArray = context.theme.obtainStyledAttributes(it, R.styleable.CroppingImageView, 0, 0)
            try {
                matrixType = MatrixCropType.fromValue(typedArray.getInteger(0, 0))
            } finally {
                // Recycled in finally so the TypedArray is returned even if reading fails.
                typedArray.recycle()
            }
        }
    }

    /**
     * The scale never shrinks the drawable: if it is already at least as large as the frame in
     * both dimensions, it is drawn at scale 1 and only translated.
     */
    override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        if (drawable != null) {
            val frameWidth = (right - left).toFloat()
            val frameHeight = (bottom - top).toFloat()
            val drawableWidth = drawable.intrinsicWidth.toFloat()
            val drawableHeight = drawable.intrinsicHeight.toFloat()

            // Calculate by what factor the drawable's width or height is larger than the frameWidth
            // or frameHeight, respectively
            // (i.e. find the factor so that frameWidth <= scale * drawableWidth and frameHeight <= scale * drawableHeight).
            // If none of those are true, then don't scale.
            val scale = if (frameWidth > drawableWidth || frameHeight > drawableHeight) {
                // The larger ratio is taken so that both dimensions cover the frame. For example,
                // a 200x100 frame with a 100x100 drawable gives max(2, 1) = 2, so it is scaled to
                // 200x200.
                Math.max(frameWidth / drawableWidth, frameHeight / drawableHeight)
            } else {
                1f
            }

            val matrix = imageMatrix
            // The matrix is scaled about the origin, so the anchoring offsets added afterwards are
            // measured from the frame's top-left corner.
            matrix.setScale(scale, scale, 0f, 0f)
            translateByMatrixType(
                matrix,
                frameWidth, drawableWidth * scale,
                frameHeight, drawableHeight * scale
            )
            // Assigning the changed matrix back applies it to the view.
            imageMatrix = matrix
        }

        return super.setFrame(left, top, right, bottom)
    }

    /**
     * The horizontal offset centres the scaled image, and the vertical offset picks which edge is
     * cropped. For the 200x200 image in a 200x100 frame, x is (200-200)/2 = 0. TOP_CENTER uses y
     * 0, which crops the bottom 100 px. BOTTOM_CENTER uses y 100-200 = -100, which crops the top.
     */
    private fun translateByMatrixType(matrix: Matrix, frameWidth: Float, widthAfterScaling: Float, frameHeight: Float, heightAfterScaling: Float) {
        when (matrixType) {
            MatrixCropType.TOP_CENTER ->
                matrix.postTranslate((frameWidth - widthAfterScaling) / 2, 0f)
            MatrixCropType.BOTTOM_CENTER ->
                matrix.postTranslate((frameWidth - widthAfterScaling) / 2, frameHeight - heightAfterScaling)
        }
    }
}
