/*
 * Plays one sound at a time through a single static Player and triggers device vibration. Each
 * play stops and discards the current player, builds a new one for the requested track and starts
 * it when sound is enabled. Track 1 is the music track: it registers this object for player events
 * and sets musicPlaying, so end of media clears the flag and device loss or return stops or
 * restarts it, while pause and resume use resumePending to restart it. The sound, vibration and
 * player fields are static and so shared by every instance.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener
{
    public byte currentTrack;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static Display display;
    public static Player player;
    public static boolean resumePending;
    public static boolean musicPlaying;
    
    public SoundManager() {
        super();
    }
    
    /**
     * Only the track-1 player has this listener attached, so these events concern the music.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s == END_OF_MEDIA) {
            SoundManager.musicPlaying = false;
            this.currentTrack = -1;
        }
        if (s == DEVICE_AVAILABLE) {
            try {
                if (SoundManager.musicPlaying) {
                    SoundManager.player.start();
                }
            }
            catch (Exception ex) {}
        }
        else if (s == DEVICE_UNAVAILABLE) {
            try {
                if (SoundManager.musicPlaying) {
                    SoundManager.player.stop();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    public static SoundManager create() {
        final SoundManager manager = new SoundManager();
        SoundManager.soundEnabled = true;
        SoundManager.vibrationEnabled = true;
        // vibrate needs this display.
        SoundManager.display = Display.getDisplay(Mobile.getInstance());
        return manager;
    }
    
    private boolean preparePlayer(final byte b) {
        try {
            // Releasing the old player first keeps at most one player alive.
            stopPlayer();
            // For track numbers other than 1 and 6 no player is built, so player stays null and
            // startTrack returns without sound.
            if (b == 6) {
                (SoundManager.player = Manager.createPlayer(this.getClass().getResourceAsStream("/cup.wav"), "audio/x-wav")).realize();
            }
            else if (b == 1) {
                (SoundManager.player = Manager.createPlayer(this.getClass().getResourceAsStream("/intro.mid"), "audio/midi")).addPlayerListener(this);
                SoundManager.player.realize();
                SoundManager.player.prefetch();
            }
        }
        catch (Exception ex) {}
        // Returns true even when creating the player failed.
        return true;
    }
    
    private void startTrack(final byte b, final boolean b2) {
        this.preparePlayer(b);
        // preparePlayer has already stopped the old player, so with sound disabled a play call
        // still silences whatever was playing.
        if (!SoundManager.soundEnabled || SoundManager.player == null) {
            return;
        }
        try {
            this.currentTrack = b;
            SoundManager.player.start();
            if (this.currentTrack == 1) {
                SoundManager.musicPlaying = true;
            }
        }
        catch (Exception ex) {}
    }
    
    public final void play(final byte b) {
        this.startTrack(b, false);
    }
    
    public final void pause() {
        // Restart on resume only if the music track was actually running.
        if (this.currentTrack == 1 && SoundManager.musicPlaying) {
            SoundManager.resumePending = true;
        }
        stopPlayer();
    }
    
    public final void resume() {
        if (this.currentTrack == 1 && SoundManager.resumePending) {
            this.play((byte)1);
        }
    }
    
    public final void reset() {
        this.currentTrack = -1;
        SoundManager.resumePending = false;
    }
    
    /**
     * Errors while stopping are ignored and the reference is cleared regardless, so the next play
     * starts fresh.
     */
    public static void stopPlayer() {
        if (SoundManager.player != null) {
            try {
                SoundManager.player.stop();
                SoundManager.player.deallocate();
                SoundManager.player.close();
            }
            catch (Exception ex) {}
            SoundManager.player = null;
        }
    }
    
    public static void enableSound() {
        SoundManager.soundEnabled = true;
    }
    
    public static void disableSound() {
        SoundManager.soundEnabled = false;
        stopPlayer();
    }
    
    public static boolean isPlaying() {
        if (SoundManager.player == null) {
            return false;
        }
        if (SoundManager.player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }
    
    public final void vibrate() {
        if (SoundManager.vibrationEnabled) {
            try {
                // The current sound stops before the 500 ms vibration.
                stopPlayer();
                SoundManager.display.vibrate(500);
            }
            catch (Exception ex) {}
        }
    }
    
    public static void enableVibration() {
        SoundManager.vibrationEnabled = true;
    }
    
    public static void disableVibration() {
        SoundManager.vibrationEnabled = false;
    }
}
