package engine;

import android.content.Context;
import android.media.MediaPlayer;

/** A short sound from a raw resource. One that cannot be loaded stays silent. */
public class Sound {
    private final MediaPlayer player;

    public Sound(Context context, int rawId) {
        player = MediaPlayer.create(context, rawId);
    }

    /** Plays from the start. */
    public void play() {
        if (player == null)
            return;
        player.seekTo(0);
        player.start();
    }

    public void stop() {
        if (isPlaying())
            player.pause();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
