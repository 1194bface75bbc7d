/*
 * Two-byte key codes, kept as constants to compare against the bytes of incoming key events.
 */
package app.frame;

/**
 * Key codes of the 152x key events (kc1, kc2), logged when they arrive.
 */
public final class StatusCodes {

    public static final byte[] ROLE_SWITCH_CODE = {0x00, 0x01};

    public static final byte[] AUDIO_TRANSPARENCY_CODE = {0x00, 0x02};
}
