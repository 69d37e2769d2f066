package uk.co.zenritec.inout.model;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

import uk.co.zenritec.inout.R;

/**
 * Keeps one prepared MediaPlayer per piano chord resource, keyed by resource id.
 */
class Players {
    private Map<Integer, MediaPlayer> players = new HashMap<>();
    private MediaPlayer activePlayer;

    Players(Context context) {
        players.put(R.raw.piano_cea, MediaPlayer.create(context, R.raw.piano_cea));
        players.put(R.raw.piano_ceg, MediaPlayer.create(context, R.raw.piano_ceg));
        players.put(R.raw.piano_cfa, MediaPlayer.create(context, R.raw.piano_cfa));
    }

    void play(int resourceId) {
        MediaPlayer chosenPlayer = players.get(resourceId);
        // Replaying the active chord rewinds it. Switching chords pauses and rewinds the old one,
        // which leaves it ready to be started again at once.
        if (chosenPlayer == activePlayer) {
            chosenPlayer.seekTo(0);
        } else {
            if (activePlayer != null && activePlayer.isPlaying()) {
                activePlayer.pause();
                activePlayer.seekTo(0);
            }
        }
        activePlayer = chosenPlayer;
        activePlayer.start();
    }
}
