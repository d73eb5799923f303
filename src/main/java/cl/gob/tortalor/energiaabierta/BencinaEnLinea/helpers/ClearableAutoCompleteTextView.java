/*
 * Adds a clear control to an autocomplete box: the constructor puts the btn_clear drawable at the
 * right end, and a touch released over that area calls the registered listener instead of the
 * normal text-box handling.
 */
package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import cl.gob.tortalor.energiaabierta.BencinaEnLinea.R;

/**
 * A search box with a clear control at its right end.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {

    public interface OnClearListener {
        void onClear();
    }

    private OnClearListener onClearListener;

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_clear), null);
    }

    public void setOnClearListener(OnClearListener onClearListener) {
        this.onClearListener = onClearListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right-hand drawable, the one set in the constructor.
        Drawable clear = getCompoundDrawables()[2];
        // The hit area is the icon's width left of the right padding: width 400, padding 10 and a
        // 48-pixel icon give x from 342. Without a listener every touch goes to the text box.
        if (event.getAction() == MotionEvent.ACTION_UP && onClearListener != null
                && event.getX() >= getWidth() - getPaddingRight() - clear.getIntrinsicWidth()) {
            onClearListener.onClear();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
