package com.telvavan.infoviewsims.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The row of mutually exclusive choices (segments) used in layouts. It is a RadioGroup laid out
 * horizontally unless the layout gives another android:orientation; screens use only the
 * RadioGroup API on it.
 */
public class SegmentedGroup extends RadioGroup {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public SegmentedGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "orientation") == null) {
            setOrientation(HORIZONTAL);
        }
    }
}
