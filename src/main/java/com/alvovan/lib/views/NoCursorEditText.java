/*
 * Text field that hides its cursor in both constructors; nothing else of EditText is changed.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class NoCursorEditText extends EditText {

    public NoCursorEditText(Context context) {
        super(context);
        setCursorVisible(false);
    }

    public NoCursorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCursorVisible(false);
    }
}
