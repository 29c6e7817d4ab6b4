/*
 * Reserves space after each RecyclerView item and paints a drawable divider into that gap.
 * getItemOffsets adds the drawable's intrinsic width to the right of each item for
 * HORIZONTAL_LIST, or its intrinsic height below each item for VERTICAL_LIST, and onDraw paints
 * within those gaps. The margins shrink the painted bounds inward. setDrawable must be called
 * before the list lays out or draws, since nothing else sets mDivider.
 */
package norravio.android.markdown.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 通用的RecyclerView分割线
 */

public class RecycleViewDivider extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL_LIST = 0;
    public static final int VERTICAL_LIST = 1;


    private Context mContext;
    private Drawable mDivider;      //线条的drawable
    private int mOrientation;       //设置方向
    private int marginLeft, marginTop, marginRight, marginBottom;   //线条两端的间距


    /**
     * 构造函数
     *
     * @param context     上下文
     * @param orientation 方向，是{@link #HORIZONTAL_LIST} or {@link #VERTICAL_LIST}
     */
    public RecycleViewDivider(Context context, int orientation) {
        mContext = context;
        setOrientation(orientation);
    }

    /**
     * 设置drawable
     *
     * @param drawable 线条的drawable，必须不为null
     */
    public void setDrawable(@NonNull Drawable drawable) {
        // The @NonNull annotation is not enforced at runtime, so null is rejected here explicitly.
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        mDivider = drawable;
    }

    /**
     * 设置线条的边距
     *
     * @param left   左边距
     * @param top    上边距
     * @param right  右边距
     * @param bottom 下边距
     */
    public void setMargins(int left, int top, int right, int bottom) {
        // Margins are subtracted from both ends of each divider's bounds. For example, left and
        // right margins of 16 on an unpadded list 400 wide give a line from 16 to 384, and top and
        // bottom margins trim the line's thickness the same way.
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }


    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A horizontal list gets vertical lines between items laid side by side, and a vertical
        // list gets horizontal lines.
        if (mOrientation == HORIZONTAL_LIST) {
            drawVerticalLine(c, parent, state);
        } else {
            drawHorizontalLine(c, parent, state);
        }
    }

    /**
     * Reserves the space onDraw paints in: HORIZONTAL_LIST the divider width to the right of each
     * item, VERTICAL_LIST its height below it.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == HORIZONTAL_LIST) {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        } else {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }

    /**
     * 画出水平线条
     */
    private void drawHorizontalLine(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Each line spans the list's width inside its left and right padding.
        final int left = parent.getPaddingLeft();       //获取线条左端坐标
        final int right = parent.getWidth() - parent.getPaddingRight();     //获取线条右端坐标

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {          //循环每一个itemView，都做处理
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts just past the child's bottom margin, inside the gap reserved by
            // getItemOffsets. For example, a child bottom of 200 with bottomMargin 8 and a 2 pixel
            // high drawable gives top 208 and bottom 210 before margins.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left + marginLeft,top + marginTop,right - marginRight,bottom - marginBottom);
            mDivider.draw(c);
        }
    }

    /**
     * 画出垂直线条
     */
    private void drawVerticalLine(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int top = parent.getPaddingTop();     //获取线条上端
        final int bottom = parent.getHeight() - parent.getPaddingBottom();  //获取线条下端

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line begins past the child's right margin, is as wide as the drawable's
            // intrinsic width, and spans the list's height inside its padding.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();

            mDivider.setBounds(left + marginLeft,top + marginTop,right - marginRight,bottom - marginBottom);
            mDivider.draw(c);
        }
    }
}
