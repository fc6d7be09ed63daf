package eu.ixnolix.atv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import tvservice.TvService;

/**
 * Runs the app against the service stand-in, serving data the test writes: groups News (Alpha
 * with an archive, Beta with PIN 1234), Sport (Gamma with its own user agent, Delta with an
 * archive) and More (Tube on YouTube, Radio without a guide); each guided channel has
 * "NAME Now", "NAME Next" and "NAME Later" around the present time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Path data;
    protected TvService service;
    protected Activity activity;

    @Before
    public void startService() throws IOException {
        data = folder.getRoot().toPath();
        write("lists.json", "{\"\": {\"icons\": [\"a1\", \"b1\"],"
                + " \"archive\": [{\"check\": [\"stream.test/arc/\"], \"channels\": [\"a1\", \"b2\"]}],"
                + " \"groups\": [{\"name\": \"News\", \"channels\": ["
                + channel("a1", "Alpha", "http://stream.test/arc/a1.m3u8", "") + ", "
                + channel("a2", "Beta", "http://stream.test/a2.m3u8", ", \"par\": \"1234\"") + "]},"
                + " {\"name\": \"Sport\", \"channels\": ["
                + channel("b1", "Gamma", "http://stream.test/b1.m3u8", ", \"agent\": \"GammaAgent/1.0\"") + ", "
                + channel("b2", "Delta", "http://stream.test/arc/b2.m3u8", "") + "]},"
                + " {\"name\": \"More\", \"channels\": ["
                + channel("y1", "Tube", "http://www.youtube.com/watch?v=vid1", "") + ", "
                + channel("ext", "Radio", "http://stream.test/radio.m3u8", "") + "]}]}}");
        List<String> schedule = new ArrayList<>();
        for (String[] ch : new String[][] {{"a1", "Alpha"}, {"a2", "Beta"}, {"b1", "Gamma"}, {"b2", "Delta"}, {"y1", "Tube"}}) {
            schedule.add("\"" + ch[0] + "\": " + programmes(ch[1]));
        }
        write("schedule.json", "{" + String.join(", ", schedule) + "}");
        write("youtube.json", "{\"vid1\": \"http://yt.test/vid1/master.m3u8\"}");
        write("streams/yt.test/vid1/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1\"\nhttp://yt.test/vid1/360.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"avc1\"\nhttp://yt.test/vid1/720.m3u8\n");
        write("streams/yt.test/vid1/720.m3u8", "#EXTM3U\n#EXTINF:10,\n720.ts\n");
        write("streams/yt.test/vid1/360.m3u8", "#EXTM3U\n#EXTINF:10,\n360.ts\n");
        for (String stream : new String[] {"arc/a1", "a2", "b1", "arc/b2"}) {
            write("streams/stream.test/" + stream + ".m3u8", master());
        }
        service = new TvService(data, 0);
        service.proxyThisJvm();
        // A TV is never in touch mode: lists keep their selection and focus returns to the picture.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    @After
    public void stopService() {
        service.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static String channel(String chNr, String name, String url, String more) {
        return "{\"chNr\": \"" + chNr + "\", \"chName\": \"" + name + "\", \"chUrl\": \"" + url + "\"" + more + "}";
    }

    /** Three programmes: on since 30 minutes, next in 30 minutes, later in 90 minutes. */
    private static String programmes(String name) {
        LocalTime now = LocalTime.now();
        String[][] shows = {{now.minusMinutes(30).toString().substring(0, 5), name + " Now"},
                {now.plusMinutes(30).toString().substring(0, 5), name + " Next"},
                {now.plusMinutes(90).toString().substring(0, 5), name + " Later"}};
        java.util.Arrays.sort(shows, (x, y) -> x[0].compareTo(y[0]));
        List<String> entries = new ArrayList<>();
        for (String[] show : shows) {
            entries.add("{\"time\": \"" + show[0] + "\", \"title\": \"" + show[1] + "\", \"desc\": \"About " + show[1] + "\"}");
        }
        return "[" + String.join(", ", entries) + "]";
    }

    /** An HLS master playlist with a 1280x720 variant, audio eng and deu, subtitles eng and deu. */
    protected static String master() {
        return "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"eng\",NAME=\"eng\",CHANNELS=\"2\",URI=\"eng.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"deu\",NAME=\"deu\",CHANNELS=\"6\",URI=\"deu.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"eng\",NAME=\"eng\",URI=\"s_eng.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"deu\",NAME=\"deu\",URI=\"s_deu.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,AUDIO=\"a\",SUBTITLES=\"s\"\nhd.m3u8\n";
    }

    protected void write(String name, String text) throws IOException {
        Path file = data.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes("UTF-8"));
    }

    /** Starts the launcher activity and lets it load. */
    protected FullscreenActivity launch() {
        FullscreenActivity live = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        activity = live;
        StartApp.settle(40);
        return live;
    }

    /** Presses the keys on the activity in front ("long:" before a name for a long press). */
    protected void press(String... keys) {
        for (String key : keys) {
            StartApp.press(activity, KeyEvent.keyCodeFromString("KEYCODE_" + key.replace("long:", "")), key.startsWith("long:"));
            StartApp.settle(20);
        }
    }

    /** The text of the view with that id. */
    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next activity or intent the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The texts the screen shows, one a line. */
    protected String screen() {
        return String.join("\n", StartApp.texts(activity.getWindow().getDecorView()));
    }
}
