// Stand-in for the NoPlayer video player library (com.novoda.noplayer, not served): builds Options.
package com.novoda.noplayer;

public class OptionsBuilder {

    public OptionsBuilder withMinDurationBeforeQualityIncreaseInMillis(int millis) {
        return this;
    }

    public OptionsBuilder withMaxInitialBitrate(int bitrate) {
        return this;
    }

    public Options build() {
        return new Options();
    }
}
