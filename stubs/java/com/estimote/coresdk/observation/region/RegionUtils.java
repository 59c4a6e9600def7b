package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.recognition.packets.Beacon;

/**
 * Stand-in for Estimote's RegionUtils (the SDK is not served): distance from signal strength by
 * the log-distance path-loss model, free space (exponent 2).
 */
public class RegionUtils {

    public enum Proximity { IMMEDIATE, NEAR, FAR, UNKNOWN }

    /**
     * Metres from the beacon, or -1 when there is no signal (RSSI 0).
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1;
        }
        return Math.pow(10, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }

    public static Proximity proximityFromAccuracy(double accuracy) {
        if (accuracy < 0) {
            return Proximity.UNKNOWN;
        }
        if (accuracy < 0.5) {
            return Proximity.IMMEDIATE;
        }
        return accuracy < 3 ? Proximity.NEAR : Proximity.FAR;
    }
}
