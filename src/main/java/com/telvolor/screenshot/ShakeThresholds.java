package com.telvolor.screenshot;

/**
 * Shake thresholds in m/s² of acceleration beyond gravity.
 */
public final class ShakeThresholds {

    public static final int MIN_THRESHOLD = 5;
    public static final int MAX_THRESHOLD = 20;
    public static final int DEFAULT_THRESHOLD = 12;
}
