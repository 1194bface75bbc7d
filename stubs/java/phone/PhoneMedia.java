/*
 * Every clip, whatever its source, reports one second of playback. A phone's MediaPlayer takes the
 * length from the media itself.
 */
package phone;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * STAND-IN for the phone's media playback (not part of the app): every clip the app plays, such as
 * silence.mp3, lasts one second. A looping clip starts over at its end; Robolectric's player would
 * schedule each new loop twice, so the loops doubled until they flooded the main looper.
 */
public final class PhoneMedia {
    private static final int CLIP_MS = 1000;

    private PhoneMedia() {
    }

    /** Makes every player the app opens play its clip. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0);
            clip.events.clear();
            clip.scheduleEventAtOffset(CLIP_MS, (player, shadow) -> {
                if (player.isLooping()) {
                    // Back to the start; the player then schedules this end once more.
                    shadow.setCurrentPosition(0);
                    shadow.setCurrentPosition(-shadow.getCurrentPositionRaw());
                } else {
                    shadow.doStop();
                    shadow.invokeCompletionListener();
                }
            });
            return clip;
        });
    }
}
