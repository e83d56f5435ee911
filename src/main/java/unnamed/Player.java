/*
 * Holds one media player per track, made from the MIDI resource /s/<track>.mid when play is called
 * and closed by stop. playing keeps a track from starting twice, and volume is the single level
 * every live track shares, rescaled to VolumeControl's 0 to 100 whenever it changes or a track
 * starts.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: track 0 plays in the menus, track 1 in battle. Volume runs 0 to 90.
 */
public class Player
{

    public boolean[] playing = new boolean[2];
    /**
     * 54 of 90 sets the control to 60.
     */
    public int volume = 54;
    private javax.microedition.media.Player[] tracks = new javax.microedition.media.Player[2];

    public int getVolume()
    {
        return volume;
    }

    public void setVolume(int newVolume)
    {
        // setVolume(120) stores 90 and setVolume(-5) stores 0.
        volume = Math.max(0, Math.min(90, newVolume));
        for(int i = 0; i < tracks.length; i++)
        {
            // Empty slots are passed too; applyVolume skips null.
            applyVolume(tracks[i]);
        }
    }

    public boolean isSoundOn()
    {
        return volume > 0;
    }

    /**
     * Does nothing if the track is already playing or the sound is off. A track that cannot be
     * played is reported and the game goes on without it.
     */
    public void play(int track, int loops)
    {
        // A volume of 0 only stops new plays; a track already running keeps going at level 0.
        if(playing[track] || !isSoundOn())
        {
            return;
        }
        try
        {
            javax.microedition.media.Player midi = Manager.createPlayer(getClass().getResourceAsStream("/s/" + track + ".mid"), "audio/midi");
            midi.realize();
            midi.setLoopCount(loops);
            applyVolume(midi);
            midi.start();
            // Slot and flag are set only after start succeeds, so a failed track is tried again on
            // the next play.
            tracks[track] = midi;
            playing[track] = true;
        }
        catch(MediaException e)
        {
            System.out.println("<music " + track + " not played: " + e + ">");
        }
        catch(IOException e)
        {
            System.out.println("<music " + track + " not played: " + e + ">");
        }
    }

    public void stop(int track)
    {
        if(tracks[track] != null)
        {
            tracks[track].close();
            tracks[track] = null;
        }
        // Stopping a track never started just clears its flag.
        playing[track] = false;
    }

    private void applyVolume(javax.microedition.media.Player midi)
    {
        if(midi != null)
        {
            VolumeControl control = (VolumeControl) midi.getControl("VolumeControl");
            if(control != null)
            {
                // Integer scaling maps 45 to 50 and 90 to 100.
                control.setLevel(volume * 100 / 90);
            }
        }
    }
}
