package eu.ixnolix.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import eu.electricalforcesmartiptv.pro.R;

import eu.ixnolix.atv.common.FileStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class PlaybackSourcesTest extends AppTest {

    /** Job 11: P hands a video channel and its group's videos to another app, long A a YouTube channel's id. */
    @Test
    public void externalPlayerGetsChannel() throws IOException {
        // Gamma and Delta (Sport) become video files, Radio a VK video that can't be looked up here.
        write("lists.json", read("lists.json").replace("\"b1\"", "\"avi\"").replace("\"b2\"", "\"avi\"")
                .replace("http://stream.test/radio.m3u8", "http://vk.com/video1_2"));
        FileStorage.writeFile("currentChannel", "3");
        launch();
        press("P");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("http://stream.test/b1.m3u8", intent.getDataString());
        assertEquals("Gamma", intent.getStringExtra("title"));
        assertEquals("[Gamma, Delta]", Arrays.toString(intent.getStringArrayExtra("video_list.name")));
        assertEquals("[http://stream.test/b1.m3u8, http://stream.test/arc/b2.m3u8]",
                Arrays.toString(intent.getParcelableArrayExtra("video_list")));
        press("5", "DPAD_CENTER", "long:A");
        intent = nextStarted();
        assertEquals("vnd.youtube:vid1", intent.getDataString());
        assertEquals("vid1", intent.getStringExtra("VIDEO_ID"));
        press("6", "DPAD_CENTER", "P");
        intent = nextStarted();
        assertEquals("http://vk_fail.mp4", intent.getDataString());
        assertEquals("Video not found!", intent.getStringExtra("title"));
    }

    /** Job 12: Beta asks for its PIN; three wrong PINs give up, the right one plays it and unlocks it for the session. */
    @Test
    public void parentalPinGuardsChannel() {
        FileStorage.writeFile("currentChannel", "2");
        launch();
        View pinWindow = activity.findViewById(R.id.parentWindow);
        press("1", "1", "1", "1", "2", "2", "2", "2");
        assertEquals(View.VISIBLE, pinWindow.getVisibility());
        press("3", "3", "3", "3");
        assertEquals(View.GONE, pinWindow.getVisibility());
        launch();
        press("1", "2", "3", "4", "1", "DPAD_CENTER", "2", "DPAD_CENTER");
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        assertTrue(screen(), screen().contains("Beta\n"));
        assertEquals(2, service.requests().stream().filter(r -> r.startsWith("GET http://stream.test/a2.m3u8")).count());
    }

    /** Job 15: YouTube channels play the variant their URL asks for, else the best; a failed lookup shows "Stream failed!". */
    @Test
    public void youtubeChannelPlaysResolvedStream() throws IOException {
        // Tube asks for 360p; Radio becomes a youtu.be link that asks for nothing.
        write("lists.json", read("lists.json").replace("v=vid1", "v=vid1&res=360")
                .replace("http://stream.test/radio.m3u8", "http://youtu.be/vid1"));
        FileStorage.writeFile("currentChannel", "5");
        launch();
        press("6", "DPAD_CENTER");
        write("youtube.json", "{}");
        press("5", "DPAD_CENTER");
        String requests = String.join("\n", service.requests());
        assertTrue(requests, requests.contains("GET http://yt.test/vid1/360.m3u8 ") && requests.contains("GET http://yt.test/vid1/720.m3u8 "));
        assertTrue(screen(), screen().contains("Stream failed!"));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), "UTF-8");
    }
}
