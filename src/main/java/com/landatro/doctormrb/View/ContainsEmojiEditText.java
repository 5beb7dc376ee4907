/*
 * Adds one input filter to whatever filters the text field already has. The filter walks each
 * inserted piece of text by code point, copies everything except emoji into a new string, and
 * returns that string in place of the input. It returns null when nothing was dropped, so the
 * field keeps the input unchanged.
 */
package com.landatro.doctormrb.View;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

/**
 * An EditText that refuses emoji. Emoji typed or pasted are dropped, the rest of the input is
 * kept, and a toast tells the user that emoji are not supported.
 */
public class ContainsEmojiEditText extends EditText {

    public ContainsEmojiEditText(Context context) {
        super(context);
        init();
    }

    public ContainsEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Keep the filters set from XML (for example maxLength) and add the emoji filter.
        InputFilter[] old = getFilters();
        // Builds a larger copy instead of editing the array in place, so the filter array the
        // field already holds is left as it is.
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = new EmojiFilter();
        setFilters(filters);
    }

    private class EmojiFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // Stays null until the first emoji is found. On that first hit it is seeded with all
            // characters before it, and every later non-emoji is appended.
            StringBuilder kept = null;
            int i = start;
            while (i < end) {
                int codePoint = Character.codePointAt(source, i);
                // Character.codePointAt does not stop at end, so a surrogate pair split by end
                // would count as 2; the min keeps the step inside the range.
                int length = Math.min(Character.charCount(codePoint), end - i);
                // Example: input a, one emoji stored as two chars, then b (start 0, end 4). The
                // emoji seeds kept with a, then b is appended, so the field receives ab.
                if (isEmoji(codePoint)) {
                    if (kept == null) {
                        kept = new StringBuilder(source.subSequence(start, i));
                    }
                } else if (kept != null) {
                    kept.append(source, i, i + length);
                }
                i += length;
            }
            if (kept == null) {
                // Nothing to drop: accept the input as it is.
                return null;
            }
            // Shown once for each filtered insertion that lost at least one character, not once
            // for each dropped emoji.
            Toast.makeText(getContext(), "不支持输入表情", Toast.LENGTH_SHORT).show();
            return kept.toString();
        }
    }

    /**
     * Emoji blocks, and the joiners and selectors that build emoji sequences. Supplementary
     * ideographs (CJK extensions, U+20000 and up) are not emoji and stay allowed.
     */
    private static boolean isEmoji(int codePoint) {
        // The surrogate range catches a surrogate that has no partner, since codePointAt returns
        // that lone surrogate as the code point.
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0xE0020 && codePoint <= 0xE007F)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || (codePoint >= 0x2300 && codePoint <= 0x23FF)
                || (codePoint >= 0xD800 && codePoint <= 0xDFFF)
                || codePoint == 0x200D
                || codePoint == 0x20E3
                || codePoint == 0xFE0F
                || codePoint == 0x3030
                || codePoint == 0x303D;
    }
}
