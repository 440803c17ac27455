package com.evviria.iaarti.instantaarti;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view that shows the chosen section's text in activity_main.
 */
public class TextViewGC extends TextView
{
    public TextViewGC(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
