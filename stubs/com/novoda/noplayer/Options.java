// Stand-in for the NoPlayer video player library (com.novoda.noplayer, not served): playback options,
// which this player, a stand-in with no streams to adapt, takes and does not read.
package com.novoda.noplayer;

public class Options {
}
