// Stand-in for the NoPlayer video player library (com.novoda.noplayer, not served): playback options.
package com.novoda.noplayer;

public class Options {
    final int minDurationBeforeQualityIncreaseInMillis;
    final int maxInitialBitrate;

    Options(int minDurationBeforeQualityIncreaseInMillis, int maxInitialBitrate) {
        this.minDurationBeforeQualityIncreaseInMillis = minDurationBeforeQualityIncreaseInMillis;
        this.maxInitialBitrate = maxInitialBitrate;
    }
}
