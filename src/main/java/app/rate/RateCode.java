/*
 * Each constant carries its wire value as a short, and getCode() returns it, e.g. R441 gives 441.
 */
package app.rate;

/**
 * Sample-rate codes of the 153x EQ frame.
 */
public enum RateCode {
    R441((short) 441);

    private final short code;

    RateCode(short code) {
        this.code = code;
    }

    public short getCode() {
        return code;
    }
}
