package eu.ixnolix.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import eu.electricalforcesmartiptv.pro.R;

import eu.ixnolix.atv.common.FileStorage;

import org.junit.Test;

public class LiveStartTest extends AppTest {

    /** Job 1: the stored channel plays, the info bar shows its number, name and guide, the status its size. */
    @Test
    public void startPlaysStoredChannelWithGuide() {
        FileStorage.writeFile("currentChannel", "3");
        launch();
        String screen = screen();
        assertEquals("3", ((TextView) activity.findViewById(R.id.channelNumber)).getText().toString());
        assertTrue(screen, screen.contains("Gamma\n") && screen.contains("Gamma Now") && screen.contains("Gamma Next"));
        assertTrue(screen, screen.contains("1280x720"));
    }
}
