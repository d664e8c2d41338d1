// Small stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// Written from the calls the app makes; only those members, doing plain work.
package com.github.mikephil.charting.utils;

/**
 * Ready-made colour sets for data sets, as ARGB values.
 */
public class ColorTemplate {

    /** Strong, clearly separated colours. */
    public static final int[] COLORFUL_COLORS = {
            0xFFC0392B, 0xFFF39C12, 0xFF27AE60, 0xFF2980B9, 0xFF8E44AD
    };

    /** Bright, warm colours. */
    public static final int[] JOYFUL_COLORS = {
            0xFFE84A5F, 0xFFFF847C, 0xFFFECEA8, 0xFF99B898, 0xFF2A9D8F
    };
}
