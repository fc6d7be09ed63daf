package eu.ixnolix.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.electricalforcesmartiptv.pro.R;

import eu.ixnolix.atv.common.FileStorage;

import java.io.IOException;

import org.junit.Test;

public class LiveStartTest extends AppTest {

    /** Job 1: the stored channel plays, the info bar shows its number, name and guide, the status its size. */
    @Test
    public void startPlaysStoredChannelWithGuide() {
        FileStorage.writeFile("currentChannel", "3");
        launch();
        String screen = screen();
        assertEquals("3", text(R.id.channelNumber));
        assertTrue(screen, screen.contains("Gamma\n") && screen.contains("Gamma Now") && screen.contains("Gamma Next"));
        assertTrue(screen, screen.contains("1280x720"));
        // The stored user id and secret go over HTTPS.
        assertTrue(service.requests().get(0), service.requests().get(0)
                .startsWith("POST https://tvservice.example/common/scripts/post_data_local_fs.php"));
    }

    /** Job 1: an empty list gives the "Playlist Error!" channel ("Check your playlist!"); without the service the cached chData plays. */
    @Test
    public void emptyListGivesErrorChannelAndNoServiceUsesCache() throws IOException {
        write("lists.json", "{\"\": {\"icons\": [], \"archive\": [], \"groups\": []}}");
        launch();
        assertTrue(screen(), screen().endsWith("\nCheck your playlist!"));
        service.stop();
        FileStorage.writeFile("chData", "[[{\"name\": \"Kept\", \"pos\": 0}], {\"pos\": 1, \"chNr\": \"k1\","
                + " \"chName\": \"Kappa\", \"chUrl\": \"http://stream.test/k1.m3u8\", \"gr\": \"Kept\", \"par\": \"\"}]");
        launch();
        assertTrue(screen(), screen().startsWith("1\n") && screen().endsWith("\nKappa"));
    }
}
