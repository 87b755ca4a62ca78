/*
 * Asks the device, through the MIDlet, to open a fixed web address. If the platform cannot handle
 * it, the exception is printed and nothing else happens.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class UrlLauncher {
    MIDlet midlet;
    String url = "http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID";
    
    public UrlLauncher(MIDlet midlet) { this.midlet = midlet;
    }
    
    final void launchUrl() {
        try {
            midlet.platformRequest(url);
        }
        catch(ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
