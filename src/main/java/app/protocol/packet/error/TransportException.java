/*
 * A checked exception that carries one error code. Its message is the code's name, so logs show it
 * without calling getCode().
 */
package app.protocol.packet.error;

/**
 * Thrown when a frame can't be built from the arguments given.
 */
public class TransportException extends Exception {

    public enum ErrorCode {
        ILLEGAL_ARGUMENTS_PAYLOAD_LENGTH_TOO_LONG
    }

    private final ErrorCode code;

    public TransportException(ErrorCode code) {
        super(code.name());
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
