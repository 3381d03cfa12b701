package com.quarotor.events.utility;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits its bounds: the width, the maxLines
 * limit if one is set, and the height unless the height wraps the content. The size set through
 * setTextSize is the largest size used; it is restored when the text fits again.
 */
public class AutoResizeTextView extends TextView {

    /**
     * The smallest size, in scaled pixels, the text is shrunk to.
     */
    private static final float MIN_TEXT_SIZE_SP = 8;

    private float mMaxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    /**
     * setTextSize(float) also ends here, so every size a caller sets becomes the new largest size.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            resizeText();
        }
    }

    private void resizeText() {
        // onTextChanged runs inside the TextView constructor, before mMaxTextSize is set.
        if (mMaxTextSize <= 0) {
            return;
        }

        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (width <= 0 || text == null || text.length() == 0) {
            return;
        }

        boolean limitHeight = getLayoutParams() == null
                || getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT;
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());

        float size = mMaxTextSize;
        while (size > minTextSize && !fits(text, size, width, limitHeight ? height : Integer.MAX_VALUE)) {
            size -= 1;
        }
        if (size < minTextSize) {
            size = minTextSize;
        }

        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);

        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());

        // A single word wider than the view is broken across lines, so the line count also catches
        // text that is too wide.
        // getMaxLines is -1 when the limit is a height in pixels rather than a number of lines.
        int maxLines = getMaxLines();
        if (maxLines >= 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        return layout.getHeight() <= height;
    }
}
