// Stand-in for the NoPlayer video player library (com.novoda.noplayer, not served): builds Options.
package com.novoda.noplayer;

public class OptionsBuilder {
    private int minDurationBeforeQualityIncreaseInMillis;
    private int maxInitialBitrate;

    public OptionsBuilder withMinDurationBeforeQualityIncreaseInMillis(int millis) {
        this.minDurationBeforeQualityIncreaseInMillis = millis;
        return this;
    }

    public OptionsBuilder withMaxInitialBitrate(int bitrate) {
        this.maxInitialBitrate = bitrate;
        return this;
    }

    public Options build() {
        return new Options(minDurationBeforeQualityIncreaseInMillis, maxInitialBitrate);
    }
}
