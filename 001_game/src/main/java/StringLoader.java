import com.talrator.game.MidpHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads the game texts from /pic/s0: one UTF-8 line per text id, where "\n" stands for a line
 * break inside a text.
 */
public final class StringLoader {
    public String[] strings;

    public StringLoader() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(MidpHost.openResource("/pic/s0"), "UTF-8"));
        Vector lines = new Vector();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.addElement(Screen.replaceAll(line, "\\n", "\n", true));
        }
        reader.close();
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }
}
