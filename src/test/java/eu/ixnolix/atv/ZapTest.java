package eu.ixnolix.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import eu.electricalforcesmartiptv.pro.R;

import eu.ixnolix.atv.common.FileStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ZapTest extends AppTest {

    /** The number and name the info bar shows. */
    private String shown() {
        return ((TextView) activity.findViewById(R.id.channelNumber)).getText() + " "
                + ((TextView) activity.findViewById(R.id.channelName)).getText();
    }

    /** Job 2: LEFT/RIGHT and CH-/+ wrap within the group, digits zap on OK or after 1.5 s, 0 goes back, DOWN lists recent channels. */
    @Test
    public void zapsInGroupByNumberAndHistory() {
        FileStorage.writeFile("currentChannel", "3");
        FileStorage.writeFile("currentGroup", "2");
        launch();
        press("DPAD_RIGHT");
        assertEquals("4 Delta", shown());
        press("DPAD_RIGHT");
        assertEquals("3 Gamma", shown());
        press("CHANNEL_DOWN");
        assertEquals("4 Delta", shown());
        press("DPAD_LEFT", "CHANNEL_UP");
        assertEquals("4 Delta", shown());
        press("6", "DPAD_CENTER");
        assertEquals("6 Radio", shown());
        press("1");
        assertEquals("6 Radio", shown());
        StartApp.settle(20);
        assertEquals("1 Alpha", shown());
        press("0");
        assertEquals("6 Radio", shown());
        press("DPAD_DOWN");
        String screen = screen();
        assertTrue(screen, screen.endsWith("Alpha\nDelta\nGamma"));
        press("DPAD_CENTER");
        assertEquals("1 Alpha", shown());
    }

    /** Job 3: UP shows now/next with times and minutes left, a second UP the description. */
    @Test
    public void infoBarShowsGuideThenDescription() {
        FileStorage.writeFile("currentChannel", "3");
        launch();
        StartApp.settle(200);
        assertEquals("", screen());
        press("DPAD_UP");
        String screen = screen();
        assertTrue(screen, screen.matches("(?s)3\n.*Gamma\n(\\d\\d:\\d\\d) - (\\d\\d:\\d\\d)\n\\+(29|30)\nGamma Now\n\\2 - \\d\\d:\\d\\d\n\\+60\nGamma Next"));
        press("DPAD_UP");
        assertTrue(screen(), screen().startsWith("Gamma Now\nAbout Gamma Now\n"));
    }

    /** Job 16: Gamma's stream is requested with its own user agent, Delta's (no agent) with the default. */
    @Test
    public void channelAgentIsSentForItsStream() {
        FileStorage.writeFile("currentChannel", "3");
        launch();
        press("DPAD_RIGHT", "DPAD_LEFT");
        List<String> streams = new ArrayList<>();
        for (String request : service.requests()) {
            if (request.contains("//stream.test/")) streams.add(request.replaceAll(" \\(.*", ""));
        }
        assertEquals(Arrays.asList("GET http://stream.test/b1.m3u8 | GammaAgent/1.0",
                "GET http://stream.test/arc/b2.m3u8 | Smart IPTV/stand-in",
                "GET http://stream.test/b1.m3u8 | GammaAgent/1.0"), streams);
    }
}
