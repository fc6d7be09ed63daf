/*
 * Drives the launcher activity by key presses against the served test data and checks the channel
 * list: its rows with guide and marks, group filtering and stepping, favourites kept in favList,
 * and the per-group sort cycle. Each test starts with launch(), then uses press() and screen()
 * from AppTest. Settings written with FileStorage before launch, such as currentChannel,
 * currentGroup or lrButtonsInMenu, decide how the list opens. A second launch() within a test
 * checks what was kept across starts.
 */
package eu.ixnolix.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import eu.electricalforcesmartiptv.pro.R;

import eu.ixnolix.atv.common.FileStorage;

import org.junit.Test;

public class ChannelListTest extends AppTest {

    /**
     * The channel or group list of the activity in front; activity is only set once launch() has
     * run.
     */
    private ListView list() {
        return (ListView) activity.findViewById(R.id.chanList);
    }

    /** Job 4: OK lists the channels with guide, progress and marks, keys move the selection, OK plays a row. */
    @Test
    public void channelListShowsGuideAndPlaysRow() {
        launch();
        press("DPAD_CENTER");
        String screen = screen();
        // Each row reads number, short text, name and current programme. Alpha and Gamma lack a
        // short text because a1 and b1 are in the icons list of lists.json, while Beta shows "Be".
        assertTrue(screen, screen.startsWith("All channels\n1\nAlpha\nAlpha Now\n+") && screen.contains("2\nBe\nBeta\nBeta Now\n+"));
        assertTrue(String.join("\n", service.requests()).contains("get_epg_remote.php list[]=a1&list[]=a2&list[]=b1"));
        View alpha = list().getChildAt(0);
        // Alpha (a1) is in the archive list of lists.json, so it has the archive mark; Beta (a2)
        // is not.
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.eachArcItem).getVisibility());
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.eachMenuProgress).getVisibility());
        assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.eachArcItem).getVisibility());
        // Index 5 is the sixth and last row of All channels.
        press("F");
        assertEquals(5, list().getSelectedItemPosition());
        press("W", "DPAD_RIGHT");
        assertEquals(5, list().getSelectedItemPosition());
        // DOWN, DOWN landing on index 2 (Gamma, number 3) shows that W brought the selection back
        // to row 0.
        press("W", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals("3", text(R.id.channelNumber));
        assertTrue(String.join("\n", service.requests()).contains("GET http://stream.test/b1.m3u8"));
    }

    /** Job 5: blue lists the groups with counts, a chosen group filters the list, swapped RIGHT steps groups. */
    @Test
    public void groupsFilterAndStep() {
        // With this setting RIGHT steps to the next group, as the last check shows.
        FileStorage.writeFile("lrButtonsInMenu", "groups");
        launch();
        press("DPAD_CENTER", "PROG_BLUE");
        assertTrue(screen(), screen().contains("1\nNews\n2 Channels\n2\nSport\n2 Channels\n3\nMore\n2 Channels"));
        press("DPAD_DOWN", "DPAD_CENTER");
        // Channels keep their All channels numbers inside a group, so Gamma stays 3.
        assertTrue(screen(), screen().startsWith("Sport\n3\nGamma\nGamma Now\n+") && screen().contains("4\nDe\nDelta\n"));
        press("DPAD_RIGHT");
        assertTrue(screen(), screen().startsWith("More\n5\nTu\nTube\nTube Now\n+") && screen().contains("6\nRa\nRadio\n"));
    }

    /** Job 6: red adds to Favourites (also on "All channels" left from there), red there removes; favList keeps them. */
    @Test
    public void favouritesAddKeepAndRemove() {
        launch();
        // Red adds the selected Alpha; CHANNEL_UP then shows the Favourites list, where red reads
        // Remove.
        press("DPAD_CENTER", "PROG_RED", "CHANNEL_UP");
        assertTrue(screen(), screen().startsWith("Favourites\n1\nAlpha\n") && screen().contains("Remove"));
        press("PROG_BLUE", "PROG_YELLOW");
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.eachFavItem).getVisibility());
        // Red on the second row adds Beta, so favList holds Alpha before Beta.
        press("DPAD_DOWN", "PROG_RED");
        assertTrue(FileStorage.readFile("favList"), FileStorage.readFile("favList").matches(".*Alpha.*Beta.*"));
        // A fresh launch reads favList back; red on the first Favourites row removes Alpha.
        launch();
        press("DPAD_CENTER", "CHANNEL_UP", "PROG_RED");
        assertTrue(screen(), screen().startsWith("Favourites\n1\nBe\nBeta\n") && !screen().contains("Alpha"));
        assertTrue(FileStorage.readFile("favList"), !FileStorage.readFile("favList").contains("Alpha"));
    }

    /** Job 7: yellow sorts the (last) group A-Z, then Z-A, then back to the original order; the sort is kept across starts. */
    @Test
    public void sortCyclesPerGroupAndIsKept() {
        // The list opens on group 3, More, whose original order is Tube then Radio.
        FileStorage.writeFile("currentChannel", "5");
        FileStorage.writeFile("currentGroup", "3");
        launch();
        press("DPAD_CENTER", "PROG_YELLOW");
        assertTrue(screen(), screen().startsWith("More\n5\nRa\nRadio\n6\nTu\nTube\n") && text(R.id.yellowDotText).equals("Z-A"));
        // The new launch shows that the Z-A label and the A-Z order were kept.
        launch();
        press("DPAD_CENTER");
        assertTrue(screen(), screen().startsWith("More\n5\nRa\nRadio\n6\nTu\nTube\n"));
        press("PROG_YELLOW");
        assertEquals("Unsort", text(R.id.yellowDotText));
        press("PROG_YELLOW");
        assertTrue(screen(), screen().startsWith("More\n5\nTu\nTube\n") && text(R.id.yellowDotText).equals("A-Z"));
    }
}
