/*
 * Inflates R.layout.item_view into this FrameLayout and fills its start_action and end_action text
 * views from the ItemView styled attributes. It sets text for each side, a leading icon on the
 * start text and a trailing icon on the end text. Icons are wrapped and tinted in SRC_IN mode,
 * which recolors every opaque pixel with the tint while keeping the icon's shape. The start icon
 * is tinted white, and the end icon uses endDrawableTint.
 */
package norravio.android.markdown.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import norravio.android.markdown.R;

/**
 * 自定义ItemView
 */

public class ItemView extends FrameLayout {
    public ItemView(@NonNull Context context) {
        this(context, null);
    }

    public ItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflation must come before the attributes are applied, because every setter finds its
        // TextView by id under this view.
        inflate(context, R.layout.item_view, this);

        // R.style.ItemView_Widget supplies defaults for attributes the layout leaves out.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemView, defStyleAttr, R.style.ItemView_Widget);

        setStartText(typedArray.getString(R.styleable.ItemView_startText));
        setEndText(typedArray.getString(R.styleable.ItemView_endText));

        setStartDrawable(typedArray.getDrawable(R.styleable.ItemView_startDrawable));
        // endDrawableTint falls back to white when neither the layout nor R.style.ItemView_Widget
        // sets it.
        setEndDrawable(typedArray.getDrawable(R.styleable.ItemView_endDrawable), typedArray.getColor(R.styleable.ItemView_endDrawableTint, Color.WHITE));

        typedArray.recycle();
    }

    /**
     * 左侧文字
     */
    public CharSequence getStartText() {
        return ((TextView) findViewById(R.id.start_action)).getText();
    }

    /**
     * 左侧文字
     */
    public void setStartText(String startText) {
        ((TextView) findViewById(R.id.start_action)).setText(startText);
    }

    /**
     * 右侧文字
     */
    public CharSequence getEndText() {
        return ((TextView) findViewById(R.id.end_action)).getText();
    }

    /**
     * 右侧文字
     */
    public void setEndText(CharSequence endText) {
        ((TextView) findViewById(R.id.end_action)).setText(endText);
    }

    /**
     * 设置左侧文字icon
     */
    public void setStartDrawable(Drawable startDrawable) {
        // A null drawable is ignored, so any start icon already set stays in place.
        if (null != startDrawable) {
            startDrawable = DrawableCompat.wrap(startDrawable);
            DrawableCompat.setTint(startDrawable, Color.WHITE);//必段得先setTint
            DrawableCompat.setTintMode(startDrawable, PorterDuff.Mode.SRC_IN);

            ((TextView) findViewById(R.id.start_action)).setCompoundDrawablesRelativeWithIntrinsicBounds(startDrawable, null, null, null);
        }
    }

    /**
     * 设置右侧文字icon
     */
    public void setEndDrawable(Drawable endDrawable, @ColorInt int color) {
        // A null drawable leaves the current end icon unchanged, and color is an ARGB int used as
        // the SRC_IN tint.
        if (null != endDrawable) {
            endDrawable = DrawableCompat.wrap(endDrawable);
            DrawableCompat.setTint(endDrawable, color);
            DrawableCompat.setTintMode(endDrawable, PorterDuff.Mode.SRC_IN);

            ((TextView) findViewById(R.id.end_action)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, endDrawable, null);
        }
    }
}
