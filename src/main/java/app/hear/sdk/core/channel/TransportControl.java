package app.hear.sdk.core.channel;

/**
 * Raw access to a link: bytes and flags go to the device, isAble asks for a link state.
 */
public interface TransportControl {

    boolean acceptBytes(byte[] data);

    boolean acceptFlag(int flag);

    boolean isAble(int process);

}
