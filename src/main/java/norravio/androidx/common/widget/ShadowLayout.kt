/*
 * Draws a filled rounded rectangle with a drop shadow behind a FrameLayout's children, and clips
 * the children to that shape. The constructors read the XML attributes into fields once, set up
 * the shared paint, and widen the padding by the shadow's reach. onLayout rebuilds the shared path
 * from the current size. onDraw fills that path, and dispatchDraw clips the children to it, so
 * both depend on the path built at layout.
 */
package norravio.androidx.common.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import norravio.androidx.common.R

import kotlin.math.abs

class ShadowLayout : FrameLayout {

    private var mDx = 0f
    private var mDy = 0f

    private var mCornerRadius = 0f
    private var mShadowRadius = 0f

    private var mShadowColor = 0
    private var mBackgroundColor = 0
    /**
     * -1 rounds all four corners; 0 to 3 leave one corner square, in the order top-left,
     * top-right, bottom-right, bottom-left.
     */
    private var mRightAnglePosition = -1
    /**
     * paint, path and shadowRect are reused for every layout and draw; path is shared by onDraw
     * and dispatchDraw.
     */
    private val paint: Paint = Paint()
    private val path: Path = Path()
    private val shadowRect: RectF = RectF()

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context, attrs)
    }

    /**
     * initAttributes must run first, since the paint and padding below read the fields it fills.
     */
    private fun initView(context: Context, attrs: AttributeSet?) {
        initAttributes(context, attrs)
        // The paint is set up here, so its colour and shadow apply to views made in code too.
        paint.isAntiAlias = true
        paint.color = mBackgroundColor
        //绘制模式为填充
        paint.style = Paint.Style.FILL
        paint.setShadowLayer(
            mShadowRadius, mDx, mDy, mShadowColor
        )
        refreshPadding()

        // 禁用硬件加速
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // ViewGroups skip onDraw by default; without this the shadow shape would never be painted.
        setWillNotDraw(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Stays true only when every child is GONE, or there are no children; the layout then
        // measures 0x0, ignoring its padding.
        var unMeasure = true
        for (i in 0 until childCount) {
            //所有子View都为GONE时不占用空间
            if (getChildAt(i).visibility == View.VISIBLE || getChildAt(i).visibility == View.INVISIBLE) {
                unMeasure = false
            }
        }
        if (unMeasure) {
            setMeasuredDimension(0, 0)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    private fun refreshPadding() {
        // The padding grows by blur plus offset on each side. For example, blur 8 and offsetX -3
        // add 11 on both left and right. It adds to the existing padding instead of replacing it.
        val xPadding = (mShadowRadius + abs(mDx)).toInt()
        val yPadding = (mShadowRadius + abs(mDy)).toInt()

        setPadding(
            paddingLeft + xPadding,
            paddingTop + yPadding,
            paddingRight + xPadding,
            paddingBottom + yPadding
        )
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val typedArray = getTypedArray(context, attrs, R.styleable.ShadowLayout) ?: return
        try {
            mCornerRadius = typedArray.getDimension(R.styleable.ShadowLayout_radius, 0f)
            mShadowRadius = typedArray.getDimension(R.styleable.ShadowLayout_blur, 0f)
            mDx = typedArray.getDimension(R.styleable.ShadowLayout_offsetX, 0f)
            mDy = typedArray.getDimension(R.styleable.ShadowLayout_offsetY, 0f)

            mShadowColor = typedArray.getColor(R.styleable.ShadowLayout_color, Color.TRANSPARENT)
            mBackgroundColor = typedArray.getColor(R.styleable.ShadowLayout_background_color, Color.WHITE)

            mRightAnglePosition = typedArray.getInt(R.styleable.ShadowLayout_right_angle_position, -1)
        } finally {
            typedArray.recycle()
        }
    }

    private fun getTypedArray(context: Context, attributeSet: AttributeSet?, attr: IntArray): TypedArray? {
        // No default style is passed, so the defStyleAttr given to the three-argument constructor
        // is not used here.
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The path is rebuilt on each layout, so it follows size changes.
        createShadowPath(
            width, height, mCornerRadius, mShadowRadius, mDx, mDy, mShadowColor, mBackgroundColor
        )
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // View.draw calls onDraw before dispatchDraw, so this shape is painted beneath the
        // children.
        canvas?.drawPath(path, paint)
    }

    private fun createShadowPath(
        shadowWidth: Int,
        shadowHeight: Int,
        cornerRadius: Float,
        shadowRadius: Float,
        dx: Float,
        dy: Float,
        shadowColor: Int,
        fillColor: Int
    ) {
        // Insets the rectangle by the blur radius on every side, matching the padding added in
        // refreshPadding.
        shadowRect.set(
            shadowRadius,
            shadowRadius,
            shadowWidth - shadowRadius,
            shadowHeight - shadowRadius
        )

        // Either sign of dy shrinks top and bottom by |dy| alike. The shape stays centred, and the
        // offset only moves the shadow through the paint. For example, height 60, blur 8 and dy 4
        // give top 12 and bottom 48.
        if (dy > 0) {
            shadowRect.top += dy
            shadowRect.bottom -= dy
        } else if (dy < 0) {
            shadowRect.top += abs(dy)
            shadowRect.bottom -= abs(dy)
        }

        if (dx > 0) {
            shadowRect.left += dx
            shadowRect.right -= dx
        } else if (dx < 0) {
            shadowRect.left += abs(dx)
            shadowRect.right -= abs(dx)
        }
        // Clears the previous layout's shape, which would otherwise stay in the path.
        path.reset()

        // Radii come in x,y pairs, so the zero pair marks the one square corner.
        when (mRightAnglePosition) {
            0 -> {
                path.addRoundRect(
                    shadowRect, floatArrayOf(
                        0f, 0f,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius
                    ), Path.Direction.CW
                )
            }
            1 -> {
                path.addRoundRect(
                    shadowRect, floatArrayOf(
                        cornerRadius, cornerRadius,
                        0f, 0f,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius
                    ), Path.Direction.CW
                )
            }
            2 -> {
                path.addRoundRect(
                    shadowRect, floatArrayOf(
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        0f, 0f,
                        cornerRadius, cornerRadius
                    ), Path.Direction.CW
                )
            }
            3 -> {
                path.addRoundRect(
                    shadowRect, floatArrayOf(
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        0f, 0f,
                    ), Path.Direction.CW
                )
            }
            else -> path.addRoundRect(shadowRect, cornerRadius, cornerRadius, Path.Direction.CW)
        }
    }

    override fun dispatchDraw(canvas: Canvas?) {
        canvas?.save()
        // Children outside the rounded shape are cut off. restore removes the clip so that later
        // drawing on this canvas is not clipped.
        canvas?.clipPath(path)
        super.dispatchDraw(canvas)
        canvas?.restore()
    }

}
