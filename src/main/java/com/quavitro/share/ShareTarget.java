/*
 * Share destinations, with fromId mapping caller ids to them; any id outside 0 to 6 becomes
 * unknown.
 */
package com.quavitro.share;

public enum ShareTarget {
    operationSystem(0), whatsapp(1), telegram(2), facebook(3), twitter(4), instagramStory(5), tiktok(6), unknown(999);

    /**
     * The constructor discards its id, so the switch in fromId alone defines the mapping, and 999
     * is never matched.
     */
    ShareTarget(int id) {}

    public static ShareTarget fromId(int id) {
        switch (id) {
            case 0:
                return operationSystem;
            case 1:
                return whatsapp;
            case 2:
                return telegram;
            case 3:
                return facebook;
            case 4:
                return twitter;
            case 5:
                return instagramStory;
            case 6:
                return tiktok;
        }
        return unknown;
    }
}
