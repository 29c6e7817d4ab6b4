/*
 * Inflates R.layout.navigation_view with a start action, an end action and a title, all TextViews
 * configured from the NavigationView styled attributes. A click on either action goes to
 * Tracker.onClick and then to the single registered OnNavigationViewListener, if one is set.
 * SimpleOnNavigationViewListener lets callers override just one callback. The constructor calls
 * setStartText and setEndText, which fill the startAction and endAction fields, so getStartView
 * and getEndView return the inflated views after construction.
 */
package norravio.android.markdown.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bytedance.applog.tracker.Tracker;

import norravio.android.markdown.R;

public class NavigationView extends FrameLayout {

    private OnNavigationViewListener mOnNavigationViewListener;
    private TextView startAction;
    private TextView endAction;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // This runs after the superclass constructor has read the attributes, so every instance
        // ends up with R.id.navigation_view regardless of any id given in the layout.
        setId(R.id.navigation_view);

        inflate(context, R.layout.navigation_view, this);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.NavigationView, defStyleAttr,
                R.style.NavigationView);

        // R.style.NavigationView provides the defaults.
        setStartText(typedArray.getText(R.styleable.NavigationView_startText));
        setEndText(typedArray.getText(R.styleable.NavigationView_endText));
        // End text color defaults to R.color.text when neither the layout nor
        // R.style.NavigationView sets it.
        setEndTextColor(typedArray.getColor(R.styleable.NavigationView_endTextColor, ContextCompat.getColor(context, R.color.text)));
        setStartDrawable(typedArray.getDrawable(R.styleable.NavigationView_startDrawable));
        setEndDrawable(typedArray.getDrawable(R.styleable.NavigationView_endDrawable));
        setTitle(typedArray.getText(R.styleable.NavigationView_title));

        typedArray.recycle();

        // The listener field is read at click time, so a listener registered after construction
        // still receives clicks.
        findViewById(R.id.start_action).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // With no listener registered, the click is only passed to the tracker.
                if (null != mOnNavigationViewListener)
                    mOnNavigationViewListener.onStartClicked(view);
            }
        });

        findViewById(R.id.end_action).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                if (null != mOnNavigationViewListener)
                    mOnNavigationViewListener.onEndClicked(view);
            }
        });
    }

    public TextView getStartView() {
        return startAction;
    }
    public TextView getEndView() {
        return endAction;
    }

    /**
     * This also caches the view in startAction for getStartView, as setEndText does for endAction.
     */
    public void setStartText(CharSequence startText) {
        startAction = findViewById(R.id.start_action);
        startAction.setText(startText);
    }

    public void setEndText(CharSequence endText) {
        endAction = findViewById(R.id.end_action);
        endAction.setText(endText);
    }

    public void setEndTextColor(int color) {
        ((TextView) findViewById(R.id.end_action)).setTextColor(color);
    }


    /**
     * Unlike the end icon, the start icon is wrapped but not tinted, and passing null clears any
     * existing start icon.
     */
    public void setStartDrawable(Drawable startDrawable) {
        if (null != startDrawable) {
            startDrawable = DrawableCompat.wrap(startDrawable);
        }
        ((TextView) findViewById(R.id.start_action)).setCompoundDrawablesRelativeWithIntrinsicBounds(startDrawable, null, null, null);
    }

    /**
     * Passing null clears the end icon; otherwise the icon is tinted white in SRC_IN mode, which
     * recolors every opaque pixel while keeping the shape.
     */
    public void setEndDrawable(Drawable endDrawable) {
        if (null != endDrawable) {
            endDrawable = DrawableCompat.wrap(endDrawable);
            DrawableCompat.setTint(endDrawable, Color.WHITE);//必段得先setTint
            DrawableCompat.setTintMode(endDrawable, PorterDuff.Mode.SRC_IN);
        }

        ((TextView) findViewById(R.id.end_action)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, endDrawable, null);
    }

    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public void setOnNavigationViewListener(OnNavigationViewListener onNavigationViewListener) {
        this.mOnNavigationViewListener = onNavigationViewListener;
    }

    public interface OnNavigationViewListener {
        void onStartClicked(View view);

        void onEndClicked(View view);
    }

    /**
     * Empty implementations of both callbacks, so a subclass can override only the one it needs.
     */
    public static class SimpleOnNavigationViewListener implements OnNavigationViewListener {

        @Override
        public void onStartClicked(View view) {

        }

        @Override
        public void onEndClicked(View view) {

        }
    }

}
