/*
 * Drives the player in the launcher activity by keys and checks the track list and the playback
 * controls. The first test reads which track rows are coloured as chosen and the per-channel
 * choices stored under audio-a1 and subs-a1. The second counts the stream requests the service
 * received, to see reloads and retries, and reads the stored currentVolume and ar-a1. Both start
 * on Alpha, as the a1 keys show.
 */
package eu.ixnolix.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.electricalforcesmartiptv.pro.R;

import eu.ixnolix.atv.common.FileStorage;

import org.junit.Test;

public class PlayerControlsTest extends AppTest {

    /** Job 13: red lists the stream's tracks; the chosen ones are highlighted and kept per channel. */
    @Test
    public void redListsTracksAndKeepsChoicePerChannel() {
        launch();
        assertTrue(screen(), screen().contains("1280x720"));
        press("PROG_RED");
        // Only the second audio track, deu with six channels, carries a codec label.
        assertTrue(screen(), screen().contains("ENG\nDEU MP4A-LATM\nENG\nDEU\nDisable"));
        assertEquals("Disable", highlighted());
        // Stored values follow the type-group-track id: the chosen audio is 1-1-0 and the subtitle
        // 3-1-0.
        press("DPAD_DOWN", "DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals("DEU MP4A-LATM DEU", highlighted());
        assertEquals("1-1-0", FileStorage.readFile("audio-a1"));
        assertEquals("3-1-0", FileStorage.readFile("subs-a1"));
        press("BACK", "3", "DPAD_CENTER", "PROG_RED"); // Gamma: nothing chosen there
        assertEquals("Disable", highlighted());
        // Key 0 brings Alpha back, and its stored choice is highlighted again.
        press("BACK", "0", "PROG_RED");
        assertEquals("DEU MP4A-LATM DEU", highlighted());
        // Choosing Disable turns subtitles off and stores 3-off in place of a track.
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals("3-off", FileStorage.readFile("subs-a1"));
        assertEquals("DEU MP4A-LATM Disable", highlighted());
    }

    /** Job 14: volume, aspect, clock, pause, restart, tools overlay, retries, exit and home do what the keys say. */
    @Test
    public void playerKeysControlPlayback() throws Exception {
        // A playlist without variants makes the status read Live instead of a resolution.
        write("streams/stream.test/arc/a1.m3u8", "#EXTM3U\n#EXTINF:10,\nlive.ts\n");
        FileStorage.writeFile("currentVolume", "50");
        launch();
        TextView status = activity.findViewById(R.id.bitrateValue);
        TextView aspect = activity.findViewById(R.id.aspectWindow);
        assertEquals("Live", status.getText().toString());
        // A long DOWN lowers the volume by 5, from 50 to 45, and stores it.
        press("long:DPAD_DOWN");
        assertEquals(45, ((ProgressBar) activity.findViewById(R.id.volProgLeft)).getProgress());
        assertEquals("45", FileStorage.readFile("currentVolume"));
        press("MEDIA_FAST_FORWARD", "long:DPAD_CENTER");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fsTools).getVisibility());
        // UP in the overlay sets Zoom, stored as 3 for a1.
        press("DPAD_UP");
        assertEquals("Zoom", aspect.getText().toString());
        assertEquals("3", FileStorage.readFile("ar-a1"));
        StartApp.settle(10); // the overlay closes with the aspect text
        press("Y");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fsClock).getVisibility());
        press("A");
        assertEquals("Paused", status.getText().toString());
        press("P");
        assertEquals("Resumed", status.getText().toString());
        press("U");
        assertEquals("Paused", status.getText().toString());
        // Three requests in all: one at launch plus one each for S and long U.
        press("S", "long:U");
        assertEquals(3, loads("a1.m3u8"));
        // Radio's stream is never written to the data folder, so it fails; settle(100) leaves time
        // for the retries, four requests in all.
        press("6");
        StartApp.settle(100);
        assertEquals("Connect failed!", status.getText().toString());
        assertEquals(4, loads("radio.m3u8"));
        press("long:DPAD_UP"); // with no player left the volume is kept for the next one
        assertEquals("50", FileStorage.readFile("currentVolume"));
        // Radio has no stored aspect and shows Letterbox, while key 0 returns to Alpha's Zoom.
        assertEquals("Letterbox", aspect.getText().toString());
        press("0");
        assertEquals("Zoom", aspect.getText().toString());
        press("X");
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        // The first E only asks to press again, so two are needed to finish.
        press("E", "E");
        assertTrue(activity.isFinishing());
    }

    /** How often the stream was requested. */
    private long loads(String stream) {
        // Counts every request whose line contains the name, retries included.
        return service.requests().stream().filter(r -> r.contains(stream)).count();
    }

    /** The names of the track rows shown in yellow. */
    private String highlighted() {
        // Only rows laid out as children are checked, and rows without an audioItem view are
        // skipped; names are joined by single spaces in row order.
        ListView list = activity.findViewById(R.id.audioList);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.audioItem);
            if (row != null && row.getCurrentTextColor() == activity.getColor(R.color.epgYellow)) {
                names.append(names.length() > 0 ? " " : "").append(row.getText());
            }
        }
        return names.toString();
    }
}
