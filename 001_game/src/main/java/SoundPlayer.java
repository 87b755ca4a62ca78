/*
 * Plays one sound resource through MIDP media. The constructor loads the resource into a Player
 * held in a static field, so the last SoundPlayer constructed decides what the static play and
 * stop act on. play realizes, sets the loop count, prefetches and starts; stop halts. Load and
 * playback errors are printed, not thrown.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    static Player player;
    
    public SoundPlayer(String path, String type) {
        InputStream inputStream = getClass().getResourceAsStream(path);
        // A failed load leaves no player, so play cannot start the previous sound.
        player = null;
        try {
           player = Manager.createPlayer(inputStream, type);
        }        
        catch(IOException e) {
            e.printStackTrace();
        } catch(MediaException e) {
            e.printStackTrace();
        }
    }
    
    public static void stop() {
        try {
           player.stop();
        }        
        catch(MediaException e) {
            e.printStackTrace();
        }       
    }
    
    /**
     * loopCount goes to Player.setLoopCount, where -1 loops without end and 1 plays once. It is
     * set before start because a started player rejects it.
     */
    public static void play(int loopCount) {
        try {
            player.realize();
            player.setLoopCount(loopCount);
            player.prefetch();
            player.start();
        } 
      
        catch(MediaException e) {
            e.printStackTrace();
        }
    }
}
