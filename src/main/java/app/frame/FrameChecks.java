/*
 * Classifies an event by its ogf byte alone. Each check accepts both the channel-0 and the
 * channel-2 code, so a caller learns the kind of event but not the channel.
 */
package app.frame;

/**
 * Tells the kinds of 152x event apart by their ogf byte: requests go out with 0x48 (channel 0) or
 * 0x44 (channel 2); the device answers with responses 0x49/0x45, reports 0x4A/0x46 and indications
 * 0x4B/0x47.
 */
public final class FrameChecks {

    public static boolean isResponse(byte ogf) {
        return ogf == 0x49 || ogf == 0x45;
    }

    public static boolean isReport(byte ogf) {
        return ogf == 0x4A || ogf == 0x46;
    }

    public static boolean isIndicate(byte ogf) {
        return ogf == 0x4B || ogf == 0x47;
    }
}
