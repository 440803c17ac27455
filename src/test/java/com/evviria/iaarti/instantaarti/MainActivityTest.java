/*
 * Drives MainActivity under Robolectric and checks what the user sees: the section text and
 * toolbar title, the play and download buttons, the media player's lifecycle, the seek bar and
 * scrolling, font size limits, the rate link and permission toasts. Downloads go through the
 * Firebase Storage stub, which copies files from a temporary folder on the main looper, so each
 * download test places an object with putInBucket, clicks, then calls idle to run the copy. Each
 * test calls start first, because the helpers read the activity field that start sets, and
 * backToAarti resets the shared section afterwards.
 */
package com.evviria.iaarti.instantaarti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Rule
    public TemporaryFolder bucket = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp()
    {
        // FirebaseStorage.getInstance reads this property on each call, so downloads copy from
        // this test's temporary folder, where putInBucket writes.
        System.setProperty("firebase.storage.dir", bucket.getRoot().getPath());
        // Gives the raw aarti_96 resource a duration of 245000 ms with no preparation delay, so
        // the player can be prepared; that 245 s becomes the seek bar max of 245.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.evviria.iaarti.instantaarti/" + R.raw.aarti_96),
                new ShadowMediaPlayer.MediaInfo(245000, 0));
    }

    @After
    public void backToAarti()
    {
        // The chosen section is static, so the next test would start on it.
        select(R.id.action_aartis);
    }

    private void start()
    {
        // setup() takes the activity through create, start and resume; calling start again in a
        // test builds a second activity without destroying the first.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void select(int id)
    {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // The menu item comes from the toolbar, and the assertion fails unless the activity
        // reports every menu id as handled.
        assertTrue(activity.onOptionsItemSelected(toolbar.getMenu().findItem(id)));
    }

    private int visibility(int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    private int image(int id)
    {
        // The drawable's source resource id, so icons compare directly with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void idle()
    {
        // Runs every task due now on the main looper, including the copy that the FileDownloadTask
        // stub posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Seed 7 gives the same 3000 bytes on each run; in the stub that is two 1024-byte chunks and
     * one of 952, so three progress calls.
     */
    private byte[] putInBucket(String path) throws Exception
    {
        byte[] bytes = new byte[3000];
        new Random(7).nextBytes(bytes);
        File object = new File(bucket.getRoot(), path);
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), bytes);
        return bytes;
    }

    private File downloaded(String section)
    {
        // Preferences map a section key such as "Stuti" to a cached file name; a missing key gives
        // "null.mp3", which fails the later file read.
        String name = activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getString(section, null);
        return new File(activity.getCacheDir(), name + ".mp3");
    }

    @Test
    public void startShowsAarti()
    {
        start();
        assertEquals(activity.getString(R.string.aarti), ((TextView) activity.findViewById(R.id.tvAarti)).getText().toString());
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.my_toolbar)).getTitle());
        assertEquals(View.VISIBLE, visibility(R.id.ibPlay));
        assertEquals(View.GONE, visibility(R.id.ibDownload));
        // 245000 ms registered in setUp, shown in whole seconds.
        assertEquals(245, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
    }

    @Test
    public void menuChoosesSection()
    {
        start();
        // Each row holds a menu id, the expected text and the expected title; play is shown only
        // for aarti, since no other section has been downloaded in this test.
        int[][] sections = {
                {R.id.action_stutis, R.string.stuti, R.string.app_name_stuti},
                {R.id.action_thals, R.string.thaal, R.string.app_name_thal},
                {R.id.action_aartis, R.string.aarti, R.string.app_name}};
        for (int[] section : sections)
        {
            select(section[0]);
            assertEquals(activity.getString(section[1]), ((TextView) activity.findViewById(R.id.tvAarti)).getText().toString());
            assertEquals(activity.getString(section[2]), ((Toolbar) activity.findViewById(R.id.my_toolbar)).getTitle());
            boolean aarti = section[0] == R.id.action_aartis;
            assertEquals(aarti ? View.VISIBLE : View.GONE, visibility(R.id.ibPlay));
            assertEquals(aarti ? View.GONE : View.VISIBLE, visibility(R.id.ibDownload));
        }
    }

    @Test
    public void playThenStopAarti()
    {
        start();
        activity.findViewById(R.id.ibPlay).performClick();
        MediaPlayer playing = activity.genericMediaPlayer;
        assertTrue(playing.isPlaying());
        assertEquals(R.drawable.ic_stop_black_48dp, image(R.id.ibPlay));

        activity.findViewById(R.id.ibPlay).performClick();
        // State END means the old player was released, and a fresh, unstarted player takes its
        // place.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertNotSame(playing, activity.genericMediaPlayer);
        assertFalse(activity.genericMediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline_black_48dp, image(R.id.ibPlay));

        MediaPlayer stopped = activity.genericMediaPlayer;
        // Choosing aarti again also releases the current player, even when it is not playing.
        select(R.id.action_aartis);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());

        activity.findViewById(R.id.ibPlay).performClick();
        playing = activity.genericMediaPlayer;
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        idle();
        // A zero next-task time means nothing is left queued, so destroying the activity also
        // stopped its periodic ticks.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void endOfTrackRebuildsPlayer()
    {
        start();
        activity.findViewById(R.id.ibPlay).performClick();
        MediaPlayer played = activity.genericMediaPlayer;
        // 246 s runs past the 245 s track, so the completion handler runs and swaps in a new
        // player at position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(246));
        assertNotSame(played, activity.genericMediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        assertFalse(activity.genericMediaPlayer.isPlaying());
        assertEquals(0, activity.genericMediaPlayer.getCurrentPosition());
        assertEquals(R.drawable.ic_play_circle_outline_black_48dp, image(R.id.ibPlay));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playingMovesSeekBarAndScrolls()
    {
        start();
        ScrollView scrollView = activity.findViewById(R.id.scrollView);
        activity.findViewById(R.id.ibPlay).performClick();
        // 245 / 60 is 4 in integer division, so step is a quarter of the scroll range; step > 0
        // proves the text is taller than the scroll view.
        int step = (scrollView.getChildAt(0).getHeight() - scrollView.getHeight()) / (245 / 60);
        assertTrue(step > 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // The seek bar's ticks run a part of a second before the playing position's.
        int seconds = activity.genericMediaPlayer.getCurrentPosition() / 1000;
        int progress = ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress();
        assertTrue(progress == seconds || progress == seconds - 1);
        // After 121 s of play the text has not scrolled; one more second moves it by exactly one
        // step.
        assertEquals(0, scrollView.getScrollY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(step, scrollView.getScrollY());
    }

    @Test
    public void fontBiggerAndSmaller()
    {
        start();
        TextView text = activity.findViewById(R.id.tvAarti);
        View bigger = activity.findViewById(R.id.ibFontMax), smaller = activity.findViewById(R.id.ibFontMin);
        float size = text.getTextSize();
        bigger.performClick();
        // Each click changes the text size by 5 pixels.
        assertEquals(size + 5, text.getTextSize(), 0.01);
        while (text.getTextSize() <= 220)
            bigger.performClick();
        float largest = text.getTextSize();
        // The loop stops once the size passes 220, and the asserts require it to stop no higher
        // than 225, with a further click leaving it unchanged.
        assertTrue(largest > 220 && largest <= 225);
        bigger.performClick();
        assertEquals(largest, text.getTextSize(), 0.01);

        smaller.performClick();
        assertEquals(largest - 5, text.getTextSize(), 0.01);
        while (text.getTextSize() >= 25)
            smaller.performClick();
        float smallest = text.getTextSize();
        // Mirror of the upper limit: the smallest size lies in [20, 25) and one more click does
        // not change it.
        assertTrue(smallest < 25 && smallest >= 20);
        smaller.performClick();
        assertEquals(smallest, text.getTextSize(), 0.01);
    }

    @Test
    public void rateOpensMarket()
    {
        start();
        activity.findViewById(R.id.ibRate).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The market link is built from the app's package name.
        assertEquals("market://details?id=com.evviria.iaarti.instantaarti", intent.getDataString());

        // With checkActivities on, starting an intent that no activity handles throws
        // ActivityNotFoundException, so the second click takes the no-market path, whose toast
        // text starts with a space.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.ibRate).performClick();
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsAskedAndDenialsToasted()
    {
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Read storage is requested at launch, while a download click requests write storage with
        // its own request code.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(MarshMallowPermission.ReadStorage_PERMISSION_REQUEST_CODE, request.requestCode);

        select(R.id.action_stutis);
        activity.findViewById(R.id.ibDownload).performClick();
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_LOAD_PROFILE, request.requestCode);

        for (int code : new int[]{
                MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE_BY_LOAD_PROFILE,
                MarshMallowPermission.ReadStorage_PERMISSION_REQUEST_CODE,
                MarshMallowPermission.INTERNET_PERMISSION_REQUEST_CODE})
        {
            ShadowToast.reset();
            // Only the grant result is checked, so a one-element array with an empty permission
            // name is enough; a grant shows no toast and a denial shows the permission message.
            activity.onRequestPermissionsResult(code, new String[]{""}, new int[]{PackageManager.PERMISSION_GRANTED});
            assertNull(ShadowToast.getLatestToast());
            activity.onRequestPermissionsResult(code, new String[]{""}, new int[]{PackageManager.PERMISSION_DENIED});
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("To download content internet and storage permission needed."));
        }
    }

    @Test
    public void downloadStuti() throws Exception
    {
        // The object is placed before the click, because the stub opens the source file only when
        // its posted copy runs during idle.
        byte[] bytes = putInBucket("mp3/stuti_96.mp3");
        start();
        select(R.id.action_stutis);
        assertEquals(View.VISIBLE, visibility(R.id.ibDownload));
        assertEquals(View.GONE, visibility(R.id.ibPlay));

        activity.findViewById(R.id.ibDownload).performClick();
        idle();
        assertArrayEquals(bytes, Files.readAllBytes(downloaded("Stuti").toPath()));
        assertEquals(View.VISIBLE, visibility(R.id.ibPlay));
        assertEquals(View.GONE, visibility(R.id.ibDownload));
    }

    @Test
    public void failedDownloadCanBeTriedAgain() throws Exception
    {
        // No thaal object exists, so the stub's FileInputStream throws FileNotFoundException and
        // the failure listeners run.
        start();
        select(R.id.action_thals);
        activity.findViewById(R.id.ibDownload).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops things were not proper"));
        // After a failure the download button is enabled again and choosing thal still offers
        // download, so a second attempt is possible.
        assertTrue(activity.findViewById(R.id.ibDownload).isEnabled());
        select(R.id.action_thals);
        assertEquals(View.VISIBLE, visibility(R.id.ibDownload));
        assertEquals(View.GONE, visibility(R.id.ibPlay));

        byte[] bytes = putInBucket("mp3/thaal_96.mp3");
        activity.findViewById(R.id.ibDownload).performClick();
        idle();
        assertArrayEquals(bytes, Files.readAllBytes(downloaded("Thal").toPath()));
        assertEquals(View.VISIBLE, visibility(R.id.ibPlay));
    }

    @Test
    public void newInstanceKeepsDownloadedStuti() throws Exception
    {
        putInBucket("mp3/stuti_96.mp3");
        start();
        select(R.id.action_stutis);
        activity.findViewById(R.id.ibDownload).performClick();
        idle();

        // The new activity opens on Stuti because the chosen section is static, and it offers play
        // because the preferences entry and the cached file outlast the first activity.
        start();
        assertEquals(activity.getString(R.string.stuti), ((TextView) activity.findViewById(R.id.tvAarti)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.ibPlay));
        assertEquals(View.GONE, visibility(R.id.ibDownload));
    }

    @Test
    public void playCachedThal() throws Exception
    {
        // The cached file's URI has no registered media info, so this provider gives every data
        // source 245 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(245000, 0));
        start();
        // Fakes a finished download: the preferences entry names the file and 100 zero bytes stand
        // in for it; they are written before choosing thal so the visibility checks see them.
        activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("Thal", "thaal_96123").apply();
        Files.write(new File(activity.getCacheDir(), "thaal_96123.mp3").toPath(), new byte[100]);
        select(R.id.action_thals);
        assertEquals(View.VISIBLE, visibility(R.id.ibPlay));
        assertEquals(View.GONE, visibility(R.id.ibDownload));

        activity.findViewById(R.id.ibPlay).performClick();
        assertTrue(activity.genericMediaPlayer.isPlaying());
    }
}
