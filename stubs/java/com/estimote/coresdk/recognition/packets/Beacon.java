package com.estimote.coresdk.recognition.packets;

import java.util.UUID;

/**
 * Stand-in for Estimote's Beacon packet (the SDK is not served): one advertisement as the radio
 * heard it, with its signal strength (RSSI) and the power measured at 1 m, both in dBm.
 */
public class Beacon {
    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final int rssi;
    private final int measuredPower;

    public Beacon(UUID proximityUUID, int major, int minor, int rssi, int measuredPower) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.measuredPower = measuredPower;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }
}
