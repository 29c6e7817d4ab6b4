/*
 * Draws a progress bar as two fully rounded capsules: a background capsule inset by padding from
 * the view edges, and a progress capsule inset by padding again inside it. The progress capsule's
 * width is the progress share of the inner width. onMeasure derives all four drawing sizes from
 * the measured size and the stored progress, and setProgress updates only the progress width
 * before redrawing. XML progress uses a 0 to 100 scale, while setProgress takes a 0 to 1 fraction.
 */
package norravio.android.markdown.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import norravio.android.markdown.R;

public class CustomProgressBar extends View {

    private Paint bgPaint;
    private Paint progressPaint;
    private RectF circleLeft;
    private RectF circleRight;
    private Path bgPath;
    private Path progressPath;
    private int progress;
    private int backgroundColor;
    private int progressColor;

    private int bgWidth;
    private int bgHeight;
    private int progressWidth;
    private int progressHeight;

    /**
     * This inset is applied once for the background and again for the progress capsule, so the
     * progress sits 6 pixels in from the view edges.
     */
    private int padding = 3;// 边距

    public CustomProgressBar(Context context) {
        this(context, null);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Progress from XML is on a 0 to 100 scale.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressBar, defStyle, 0);
        backgroundColor = ta.getColor(R.styleable.CustomProgressBar_cpb_bgColor, Color.parseColor("#FFFFFF"));
        progressColor = ta.getColor(R.styleable.CustomProgressBar_cpb_progressColor, Color.parseColor("#CEE5FF"));
        progress = ta.getInt(R.styleable.CustomProgressBar_cpb_progress, 0);// 这里默认进度0-100
        ta.recycle();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        init();
    }

    private void init() {
        // Background Paint
        bgPaint = new Paint();
        bgPaint.setColor(backgroundColor);
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgPaint.setAntiAlias(true);
        bgPaint.setFilterBitmap(true);

        // Progress Paint
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setFilterBitmap(true);

        bgPath = new Path();
        progressPath = new Path();
        circleLeft = new RectF();
        circleRight = new RectF();

        // Clamping keeps widths derived from XML progress within the background.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //如果设置了wrap_content
        if (widthMode == MeasureSpec.AT_MOST) {
            // With wrap_content the view requests a fixed 100 by 30 size, whatever limit the
            // parent offers.
            widthSize = 100;
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = 30;
        }

        bgWidth = widthSize - padding * 2;
        bgHeight = heightSize - padding * 2;
        // Example: a 100 by 30 view gives a 94 by 24 background, and at progress 50 the progress
        // capsule is (94 - 6) * 50 / 100 = 44 wide and 24 - 6 = 18 high.
        progressWidth = (bgWidth - padding * 2) * progress / 100;
        progressHeight = bgHeight - padding * 2;

        // 测量宽度和高度
        setMeasuredDimension(widthSize, heightSize);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw background
        canvas.translate(padding, padding);
        drawBackground(canvas);
        if (progress == 0) {
            return;
        }
        // Canvas translations accumulate, so this second shift places the progress capsule padding
        // further in, inside the background.
        canvas.translate(padding, padding);
        drawProgress(canvas);
    }

    /**
     * The path is a left half circle swept from 90 to 270 degrees in a bgHeight square, then the
     * top edge, then the right half circle from 270 through 90, then the bottom edge back. Both
     * ends are therefore rounded with radius bgHeight / 2.
     */
    private void drawBackground(Canvas canvas) {
        bgPath.reset();
        circleLeft.set(0, 0, bgHeight, bgHeight);
        bgPath.arcTo(circleLeft, 90, 180);
        bgPath.lineTo(bgWidth - bgHeight / 2, 0);
        circleRight.set(bgWidth - bgHeight, 0, bgWidth, bgHeight);
        bgPath.arcTo(circleRight, 270, 180);
        bgPath.lineTo(bgHeight / 2, bgHeight);
        canvas.drawPath(bgPath, bgPaint);
    }

    /**
     * Builds the same capsule as the background from the progress sizes, with its right circle
     * ending at progressWidth.
     */
    private void drawProgress(Canvas canvas) {
        progressPath.reset();
        circleLeft.set(0, 0, progressHeight, progressHeight);
        progressPath.arcTo(circleLeft, 90, 180);
        progressPath.lineTo(progressWidth - progressHeight / 2, 0);
        circleRight.set(progressWidth - progressHeight, 0, progressWidth, progressHeight);
        progressPath.arcTo(circleRight, 270, 180);
        progressPath.lineTo(progressHeight / 2, progressHeight);
        canvas.drawPath(progressPath, progressPaint);
    }

    /**
     * For example, 0.25 stores progress 25 and a width of a quarter of bgWidth - 2 * padding, and
     * values above 1 are stored as 100 at full width. This relies on bgWidth from the last
     * onMeasure, and a later measure recomputes the width from the stored progress.
     */
    public void setProgress(double p) {
        progress = (int) (100 * p);
        if (p < 0) {
            progress = 0;
        }
        if (p > 1) {
            progress = 100;
            p = 1;
        }
        progressWidth = (int) ((bgWidth - padding * 2) * p);
        invalidate();
    }

}
