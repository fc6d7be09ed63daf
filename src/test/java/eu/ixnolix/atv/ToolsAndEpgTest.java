package eu.ixnolix.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import eu.electricalforcesmartiptv.pro.R;

import eu.ixnolix.atv.common.FileStorage;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

public class ToolsAndEpgTest extends AppTest {

    /** Job 8: long OK in the list opens the seven tools; Groups and External Player act, the choice is kept. */
    @Test
    public void toolsMenuActsAndRemembersChoice() {
        launch();
        press("DPAD_CENTER", "long:DPAD_CENTER");
        String screen = screen();
        assertTrue(screen, screen.endsWith("Info\nAdd Favourite\nEPG\nSort\nAll channels\nGroups\nExternal Player"));
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.groupList).getVisibility());
        press("BACK", "long:DPAD_CENTER");
        assertEquals(5, ((ListView) activity.findViewById(R.id.menuToolsList)).getSelectedItemPosition());
        press("DPAD_DOWN", "DPAD_CENTER");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://stream.test/arc/a1.m3u8", intent.getDataString());
    }

    /** Job 9: I in the list shows the selected channel's now, next and description. */
    @Test
    public void guidePanelShowsSelectedChannel() {
        launch();
        press("DPAD_CENTER", "DPAD_DOWN", "I");
        String screen = screen();
        assertTrue(screen, screen.contains("Beta Now\n") && screen.contains("Beta Next\n") && screen.contains("About Beta Now"));
    }

    /**
     * Job 10: G lists Alpha's programmes with archive marks, every row filled up to the last;
     * days step back and forward and OK opens yesterday's first programme in the archive player.
     */
    @Test
    public void epgListStepsDaysAndOpensArchive() throws Exception {
        // On since midnight, then 30 short ones at 23:59: the list opens on the first row.
        StringBuilder schedule = new StringBuilder("{\"a1\": [{\"time\": \"00:00\", \"title\": \"Alpha Night\"}");
        for (int i = 1; i <= 30; i++) {
            schedule.append(", {\"time\": \"23:59\", \"title\": \"Alpha Late ").append(i).append("\"}");
        }
        write("schedule.json", schedule.append("]}").toString());
        launch();
        press("DPAD_CENTER", "G");
        ListView arcList = activity.findViewById(R.id.arcList);
        assertEquals(View.VISIBLE, arcList.getChildAt(0).findViewById(R.id.eachArcRewind).getVisibility());
        press("F");
        assertTrue(screen(), screen().endsWith("23:59 - 00:00\nAlpha Late 30"));
        press("Y", "Y", "L");
        assertTrue(service.requests().toString(), service.requests().toString().contains("get_archive_update.php channel=a1&day="));
        press("DPAD_CENTER");
        Intent intent = nextStarted();
        assertEquals(ArchiveActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", FileStorage.readFile("arcChannel"));
        long yesterday = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        assertEquals(String.valueOf(yesterday), FileStorage.readFile("arcOffset"));
    }
}
