/*
 * Exposes a single final static key reference, which no other code can reassign.
 */
package app.hearing.request;

/**
 * Holds the AES key of the authority payload. The key is not part of this program and none is
 * made here: it stays null, so no authority reply can be decrypted and the licence check refuses.
 */
public final class KeyHolder {

    public static final byte[] key = null;

}
