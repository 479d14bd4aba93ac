/*
 * Tests GrumpyMediaPlayer against Robolectric's ShadowMediaPlayer, advancing time with the main
 * looper. Every created player is captured by a create listener, so players.get(n) is the nth
 * player the wrapper made. A one-second file source is registered so playback can start, pause,
 * resume, loop and complete on a simulated clock. The remaining checks cover volume, releasing on
 * a source change, and calls that have no source at all.
 */
package com.dorrelio.grumpy;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrumpyMediaPlayerTest {
    /**
     * Filled by the create listener in the order players are constructed.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test, so each test starts with a fresh wrapper.
     */
    private final GrumpyMediaPlayer sound = new GrumpyMediaPlayer(RuntimeEnvironment.getApplication());
    private File file;

    @Before
    public void writeSound() throws Exception {
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "click.ogg");
        Files.write(file.toPath(), new byte[] {'O', 'g', 'g', 'S'});
        // The player is given an open FileDescriptor, which Robolectric keys by its identity:
        // key every descriptor by the test's file instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> file.getPath());
        // The media is 1000 ms long with no preparation delay, so play can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Idling the main looper is what moves the shadow player's playback position forward.
     */
    private static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void fileSoundPlaysPausesResumesAndReportsCompletion() {
        assertTrue(sound.setFileSource(file.getPath()));
        ShadowMediaPlayer player = players.get(0);
        sound.play(false);
        assertEquals(State.STARTED, player.getState());
        // Playback has run 400 ms of its 1000 ms.
        advance(400);
        sound.pause();
        advance(2000);
        assertEquals(State.PAUSED, player.getState());
        // A paused sound still counts as playing. The 2000 ms idle does not move it forward.
        assertTrue(sound.isPlaying());
        sound.resume();
        assertEquals(State.STARTED, player.getState());
        // 400 + 700 = 1100 ms, past the 1000 ms length, so the sound completes and isPlaying turns
        // false.
        advance(700);
        assertFalse(sound.isPlaying());
        sound.play(false);
        sound.stop();
        assertEquals(State.STOPPED, player.getState());
    }

    @Test
    public void loopingVolumeAndANewSourceReleasingTheOld() {
        sound.setFileSource(file.getPath());
        sound.play(true);
        sound.setVolume(0.5f, 0.25f);
        // Five times the length has passed, yet a looping player is still STARTED.
        advance(5000);
        ShadowMediaPlayer first = players.get(0);
        assertTrue(sound.isPlaying());
        assertEquals(State.STARTED, first.getState());
        // The second argument to setVolume is the right channel.
        assertEquals(0.25f, first.getRightVolume(), 0);

        // Setting a new source moves the old player to END and creates a second one.
        sound.setFileSource(file.getPath());
        assertEquals(State.END, first.getState());
        sound.release();
        assertEquals(State.END, players.get(1).getState());
    }

    @Test
    public void missingFileIsRefusedAndCallsWithoutASourceAreCaught() {
        // A missing file or asset is refused with false.
        assertFalse(sound.setFileSource(new File(file.getParent(), "missing.ogg").getPath()));
        assertFalse(sound.setAssetSource("missing.ogg"));
        // A wrapper that never got a source must accept every call without throwing.
        GrumpyMediaPlayer empty = new GrumpyMediaPlayer(RuntimeEnvironment.getApplication());
        empty.play(true);
        empty.pause();
        empty.resume();
        empty.setVolume(1, 1);
        empty.stop();
        empty.release();
    }
}
