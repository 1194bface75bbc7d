/*
 * Checks a level against a per-command minimum: command 1 needs 17, commands 2 and 4 need 16, and
 * command 3 needs 15, while any other command always passes.
 */
package app.hearing.channel;

public final class GainLimits {

    public static boolean meetsThreshold(int cmd, int level) {
        int min = Integer.MIN_VALUE;
        if (cmd == 1) {
            min = 17;
        } else if (cmd == 2) {
            min = 16;
        } else if (cmd == 3) {
            min = 15;
        } else if (cmd == 4) {
            min = 16;
        }

        return level >= min;
    }

}
