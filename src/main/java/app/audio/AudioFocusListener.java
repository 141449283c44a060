/*
 * Pauses the player when the system takes audio focus away. The exception is an open USB stream in
 * exclusive mode: then the focus change is logged and ignored.
 */
package app.audio;

import android.media.AudioManager;
import android.util.Log;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public final AudioPlayer player;

    public AudioFocusListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        AudioPlayer player = this.player;
        // Only a transient (-2) or permanent (-1) focus loss is handled.
        if(focusChange != -2) {
            if(focusChange != -1) {
                return;
            }
        }
        // Both conditions must hold. Exclusive mode with no open USB stream still pauses.
        if(player.exclusiveActive && player.usbStream != null) {
            Log.i("UsbExclusive", "ignore focus change=" + focusChange);
            return;
        }

        player.pause();
    }
}
