// Small stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// Written from the calls the app makes; only those members, doing plain work.
package com.github.mikephil.charting.animation;

/**
 * Easing curves a chart animation may follow. The stand-in charts draw their final state at once,
 * so the option only names the curve the caller asked for.
 */
public class Easing {

    public enum EasingOption {
        EaseInOutCubic
    }
}
