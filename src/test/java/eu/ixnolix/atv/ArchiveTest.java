package eu.ixnolix.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import eu.electricalforcesmartiptv.pro.R;

import eu.ixnolix.atv.common.FileStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ArchiveTest extends AppTest {

    /** Job 17: the programme plays from its start with its guide; the clock ticks and rolls over. */
    @Test
    public void playsArchivedProgrammeFromStart() {
        openArchive();
        assertEquals(0, utcOffset());
        String screen = screen();
        assertTrue(screen, screen.contains("Alpha Now") && screen.contains("+60"));
        assertTrue(text(R.id.channelTime1).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertEquals("News - http://stream.test/arc/a1.m3u8", text(R.id.debugWindow));
        press("DPAD_UP", "DPAD_UP");
        assertTrue(screen(), screen().contains("About Alpha Now"));
        // The hour-long programme ends after 3600 ticks; under Robolectric they lag the clock a little.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(65));
        StartApp.settle(20);
        assertEquals("Alpha Next", text(R.id.channelEPG1));
    }

    /** Job 17: a programme that ends part way through a minute rolls over at the next one's start. */
    @Test
    public void rollsOverAfterProgrammeOfPartMinutes() throws IOException {
        write("schedule.json", new String(Files.readAllBytes(data.resolve("schedule.json")), "UTF-8")
                .replaceAll("(\"time\": \"\\d\\d:\\d\\d)(\", \"title\": \"Alpha Next\")", "$1:30$2"));
        openArchive();
        assertTrue(screen(), screen().contains("+61"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(65));
        StartApp.settle(20);
        assertEquals("Alpha Next", text(R.id.channelEPG1));
    }

    /** Pausing reloads the stream on resume; a stop before loading ends or a seek reloads plays nothing until restart. */
    @Test
    public void pauseAndStopKeepOnePlayer() {
        launch();
        press("PROG_GREEN", "DPAD_CENTER");
        Intent archive = nextStarted();
        // The loading task waits behind this one until the screen has stopped.
        CountDownLatch stopped = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                stopped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<ArchiveActivity> controller = Robolectric.buildActivity(ArchiveActivity.class, archive).setup();
        activity = controller.get();
        controller.pause().stop();
        stopped.countDown();
        StartApp.settle(40);
        assertEquals(0, streamLoads());
        controller.restart().start().resume();
        StartApp.settle(40);
        assertEquals(1, streamLoads());
        StartApp.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        controller.pause().stop();
        StartApp.settle(40);
        assertEquals(1, streamLoads());
        controller.restart().start().resume().pause().resume();
        StartApp.settle(40);
        assertEquals(3, streamLoads());
    }

    /** Without a stored programme, or without a stored channel list, the archive screen leaves, its loading task unbroken. */
    @Test
    public void leavesWithoutStoredProgrammeOrList() {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        try {
            activity = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
            StartApp.settle(20);
            assertTrue(activity.isFinishing());
            FileStorage.writeFile("arcChannel", "1");
            FileStorage.writeFile("arcOffset", "1797426000");
            activity = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
            StartApp.settle(20);
            assertTrue(activity.isFinishing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", errors.toString());
    }

    /** Job 18: seeks move the utc; pause, resume, tracks, aspect, volume, clock, L, exit, stop work. */
    @Test
    public void seeksAndControls() {
        openArchive();
        // The clock ticks on a few seconds between requests; a second after the key the stream reloads.
        int[] steps = {60, 300, -60, -300};
        String[] keys = {"DPAD_RIGHT", "MEDIA_FAST_FORWARD", "DPAD_LEFT", "MEDIA_REWIND"};
        for (int i = 0; i < keys.length; i++) {
            long before = utcOffset();
            press(keys[i]);
            StartApp.settle(20);
            long ticks = utcOffset() - before - steps[i];
            assertTrue(keys[i] + " " + ticks, ticks >= 0 && ticks < 10);
        }
        press("A");
        assertEquals("Paused", text(R.id.bitrateValue));
        press("P");
        assertEquals("Resumed", text(R.id.bitrateValue));
        press("PROG_RED", "DPAD_DOWN", "DPAD_CENTER", "PROG_RED");
        assertEquals("1-1-0", FileStorage.readFile("audio-a1"));
        press("MENU", "long:DPAD_DOWN", "Y", "PROG_BLUE", "E");
        assertEquals("2", FileStorage.readFile("ar-a1"));
        assertEquals("95", FileStorage.readFile("currentVolume"));
        assertEquals("on", FileStorage.readFile("fsClock"));
        assertEquals(NoListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen(), screen().contains("Press again to exit"));
        press("MEDIA_STOP");
        assertTrue(activity.isFinishing());
    }

    /** Track list: stored tracks found, subtitle preselected with one audio track; failed streams retried. */
    @Test
    public void trackListAndFailedStreamRetries() throws IOException {
        write("streams/stream.test/arc/a1.m3u8", master().replaceAll("#EXT-X-MEDIA:TYPE=AUDIO.*deu.*\n", ""));
        FileStorage.writeFile("audio-a1", "1-0-0");
        FileStorage.writeFile("subs-a1", "3-1-0");
        openArchive();
        // Rows: Audio, ENG, Text, ENG, DEU, Disable. OK on the active track closes the list.
        press("PROG_RED", "DPAD_CENTER");
        assertEquals(View.GONE, activity.findViewById(R.id.audioListOuter).getVisibility());
        press("PROG_RED", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(View.GONE, activity.findViewById(R.id.audioListOuter).getVisibility());
        press("PROG_RED");
        assertEquals(4, ((ListView) activity.findViewById(R.id.audioList)).getSelectedItemPosition());
        press("PROG_RED");
        Files.delete(data.resolve("streams/stream.test/arc/a1.m3u8"));
        int served = service.requests().size();
        for (int seek = 0; seek < 2; seek++) {
            press("DPAD_RIGHT");
            StartApp.settle(100);
            assertEquals("Connect failed!", text(R.id.bitrateValue));
        }
        // Each seek's request is tried again three times.
        assertEquals(8, service.requests().subList(served, service.requests().size()).stream()
                .filter(r -> r.contains("a1.m3u8?utc=")).count());
    }

    /** Opens the EPG list of Alpha and plays its current programme, "Alpha Now", from the archive. */
    private void openArchive() {
        launch();
        press("PROG_GREEN", "DPAD_CENTER");
        activity = Robolectric.buildActivity(ArchiveActivity.class, nextStarted()).setup().get();
        StartApp.settle(40);
    }

    /** How often the archive stream was requested. */
    private long streamLoads() {
        return service.requests().stream().filter(r -> r.contains("a1.m3u8?utc=")).count();
    }

    /** Seconds from the programme start to the utc of the last archive stream request. */
    private long utcOffset() {
        String last = "";
        for (String request : service.requests()) {
            if (request.contains("utc=")) last = request;
        }
        return Long.parseLong(last.replaceAll(".*[?&]utc=(\\d+)&lutc=\\d+ .*", "$1"))
                - Long.parseLong(FileStorage.readFile("arcOffset"));
    }
}
