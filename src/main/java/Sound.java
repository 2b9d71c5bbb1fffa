import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Music: one MIDI tune at a time, at Platform's volume.
public class Sound {

    private static Player player;
    // The tune now playing; 0 when none.
    private static int playing;

    // Plays tune id (loops: -1 forever); true once it plays (or already plays).
    public static synchronized boolean play(int id, int loops, boolean flag) {
        // The same tune, still started, is left running and not restarted.
        if (playing == id && player.getState() == Player.STARTED) {
            return true;
        }
        // Any other tune stops before the new one, so only one player exists.
        setEnabled(false);
        int volume = Platform.getVolume();
        // With volume 0 or music barred, nothing plays and play returns false.
        if (volume == 0 || !Platform.music) {
            return false;
        }
        try {
            player = Manager.createPlayer(Platform.openStream(id), "audio/midi");
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Levels 0..5 map onto the control's 0..100: 3 gives 60.
                control.setLevel(volume * 20);
            }
            player.setLoopCount(loops);
            player.start();
            playing = id;
            return true;
        } catch (Throwable e) {
            // Drops a half-made player so playing stays 0.
            setEnabled(false);
            return false;
        }
    }

    // Stops the current tune (callers restart music by a later play).
    public static synchronized void setEnabled(boolean on) {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
        playing = 0;
    }
}
