/*
 * Robolectric tests drive MainActivity through its list and favourites screens by clicking row
 * views and menu items, then read back row titles, icon resource ids, the "favRings" preferences
 * and private static players through reflection. Each action is followed by idling the main
 * looper, so that posted work finishes before the asserts run. The static AdCounter.count is
 * shared by every screen and by every test in the JVM, so setUp resets it, and some tests set it
 * to 5 to reach the every-sixth-tap rule. Every test must call start() first, because tearDown
 * uses the controller that start() creates.
 */
package vgs.com.videogameringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.ringdroid.RingdroidEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import vgs.com.videogameringtones.ads.AdCounter;
import vgs.com.videogameringtones.list.FavouritesFragment;
import vgs.com.videogameringtones.list.RingtoneListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Answers every data source with default media info, so the shadow player accepts any raw
        // resource the screens set without needing each file registered.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        AdCounter.count = 0;
    }

    @After
    public void tearDown() {
        // This fails with a NullPointerException if a test never called start().
        controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        ListView list = activity.findViewById(R.id.allRingtones);
        // The two screens use different list ids, allRingtones and favRIngtones, so this falls
        // back to the favourites id when the main list is absent.
        return list != null ? list : (ListView) activity.findViewById(R.id.favRIngtones);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // getChildCount covers only the rows that are laid out, so titles() sees the visible rows,
        // not the whole adapter.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.ringtoneName)).getText().toString());
        }
        return titles;
    }

    private ImageView icon(int row, int id) {
        return list().getChildAt(row).findViewById(id);
    }

    private static int shown(ImageView icon) {
        // This is the drawable's source resource id, so icons can be compared directly with
        // R.drawable constants.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private void tap(int row, int id) {
        icon(row, id).performClick();
        idle();
    }

    private void openFavourites() {
        // This goes through MainActivity.onOptionsItemSelected, which replaces the current
        // fragment with a new FavouritesFragment.
        shadowOf(activity).clickMenuItem(R.id.favourites);
        idle();
    }

    private SharedPreferences favourites() {
        return activity.getSharedPreferences("favRings", Context.MODE_PRIVATE);
    }

    /**
     * Pass null as the owner to read a static field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private int raw(String fileName) {
        // This returns 0 when no raw resource has that name, which no valid source id equals.
        return activity.getResources().getIdentifier("raw/" + fileName, null, activity.getPackageName());
    }

    private List<String> ringsFileTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getResources().openRawResource(R.raw.rings)));
        for (String line; (line = reader.readLine()) != null; ) {
            // The second comma-separated field is the title; a line without a comma throws
            // ArrayIndexOutOfBoundsException.
            titles.add(line.split(",")[1]);
        }
        return titles;
    }

    @Test
    public void startShowsEveryRingtoneInFileOrder() throws Exception {
        start();
        System.out.println("MainActivity shows: " + titles());
        assertEquals(ringsFileTitles(), titles());
    }

    @Test
    public void searchNarrowsByTitleInAnyCaseAndResumeShowsAll() throws Exception {
        start();
        EditText search = activity.findViewById(R.id.searchTones);
        search.setText("OVER");
        idle();
        // "OVER" matching "Game Over" shows that the filter compares titles without regard to case
        // and accepts a part of the title.
        assertEquals(List.of("Game Over"), titles());
        search.setText("");
        idle();
        assertEquals(ringsFileTitles(), titles());

        search.setText("boss");
        idle();
        // Leaving and returning while a filter is typed must clear the search box and bring back
        // the full list.
        controller.pause().resume();
        idle();
        assertEquals("", search.getText().toString());
        assertEquals(ringsFileTitles(), titles());
    }

    /** Runs the preview rules on the current screen, whose player is the given static field. */
    private void checkPreview(Class<?> screen, String playerField) throws Exception {
        // This assumes that row 0 plays level_start and row 1 plays boss_battle on whichever
        // screen is being checked.
        tap(0, R.id.playpause);
        MediaPlayer player = (MediaPlayer) field(screen, null, playerField);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(raw("level_start"), shadowOf(player).getSourceResId());
        assertEquals(R.drawable.pause, shown(icon(0, R.id.playpause)));

        // Tapping the playing row again pauses it, and a third tap resumes the same player.
        tap(0, R.id.playpause);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, shown(icon(0, R.id.playpause)));
        tap(0, R.id.playpause);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause, shown(icon(0, R.id.playpause)));

        tap(1, R.id.playpause);
        // The player is read again because switching rows may leave a different instance in the
        // field.
        player = (MediaPlayer) field(screen, null, playerField);
        assertTrue(player.isPlaying());
        assertEquals(raw("boss_battle"), shadowOf(player).getSourceResId());
        // Starting row 1 must put row 0's icon back to play, so only one row shows pause at a
        // time.
        assertEquals(R.drawable.play, shown(icon(0, R.id.playpause)));
        assertEquals(R.drawable.pause, shown(icon(1, R.id.playpause)));

        AdCounter.count = 0; // the sixth tap would show the interstitial instead
        tap(1, R.id.playpause);
        // Row 1 is paused first, then row 0 must start level_start again and row 1 must show play.
        tap(0, R.id.playpause);
        player = (MediaPlayer) field(screen, null, playerField);
        assertTrue(player.isPlaying());
        assertEquals(raw("level_start"), shadowOf(player).getSourceResId());
        assertEquals(R.drawable.play, shown(icon(1, R.id.playpause)));
    }

    @Test
    public void previewPlaysPausesSwitchesAndIsReleasedOnLeaving() throws Exception {
        start();
        checkPreview(RingtoneListFragment.class, "player");
        controller.pause().stop();
        // Stopping the activity releases the preview and clears the static field.
        assertNull(field(RingtoneListFragment.class, null, "player"));
        // This brings the activity back to resumed, because tearDown pauses and stops it again.
        controller.start().resume();
    }

    @Test
    public void favouriteTogglesStoredIdAndIcon() {
        start();
        assertEquals(R.drawable.nofav, shown(icon(0, R.id.fav)));
        tap(0, R.id.fav);
        // The first row stores its id "1" as both the key and the value.
        assertEquals("1", favourites().getString("1", null));
        assertEquals(R.drawable.fav, shown(icon(0, R.id.fav)));
        tap(0, R.id.fav);
        assertFalse(favourites().contains("1"));
        assertEquals(R.drawable.nofav, shown(icon(0, R.id.fav)));

        // This is stored behind the screen's back; resetting the search text rebuilds the rows,
        // and row 1 then has to show the stored favourite.
        favourites().edit().putString("2", "2").commit();
        activity.<EditText>findViewById(R.id.searchTones).setText("");
        idle();
        assertEquals(R.drawable.fav, shown(icon(1, R.id.fav)));
    }

    /** Taps row 0 twice and checks the editor gets the one copy of level_start. */
    private void checkOpenInEditor() throws Exception {
        // The editor is handed a copy under the app's external files directory, named after the
        // raw resource with an .mp3 extension.
        File copy = new File(activity.getExternalFilesDir(null), "ringtones/level_start.mp3");
        list().getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), started.getComponent().getClassName());
        // The intent data is the plain absolute path, not a file: URI.
        assertEquals(copy.getAbsolutePath(), started.getData().toString());
        InputStream raw = activity.getResources().openRawResource(raw("level_start"));
        assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copy.toPath()));

        // The copy is overwritten with three marker bytes; if they survive the second click, the
        // existing copy was reused and not copied again.
        Files.write(copy.toPath(), new byte[] {1, 2, 3});
        list().getChildAt(0).performClick();
        assertEquals(copy.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getData().toString());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void rowOpensCopyInEditorFromList() throws Exception {
        start();
        checkOpenInEditor();
    }

    @Test
    public void rowOpensCopyInEditorFromFavourites() throws Exception {
        start();
        favourites().edit().putString("1", "1").commit();
        openFavourites();
        checkOpenInEditor();
    }

    @Test
    public void favouritesListStoredIdsInFileOrder() {
        start();
        openFavourites();
        assertEquals(List.of(), titles());

        // Ids 3 and 1 must come out in file order (1 then 3), while 99 matches no ringtone and
        // must be dropped. Clearing the static allRingtones list shows that the favourites screen
        // still finds the titles without it.
        favourites().edit().putString("3", "3").putString("1", "1").putString("99", "99").commit();
        RingtoneListFragment.allRingtones.clear();
        openFavourites();
        assertEquals(List.of("Level Start", "Game Over"), titles());
        assertEquals(R.drawable.fav, shown(icon(0, R.id.fav)));
    }

    @Test
    public void favouritesFavTapRemovesTheRow() {
        start();
        favourites().edit().putString("1", "1").putString("2", "2").commit();
        openFavourites();
        // On the favourites screen, removing a favourite also removes its row right away.
        tap(0, R.id.fav);
        assertFalse(favourites().contains("1"));
        assertEquals(List.of("Boss Battle"), titles());
    }

    @Test
    public void favouritesPreviewFollowsTheSameRules() throws Exception {
        start();
        favourites().edit().putString("1", "1").putString("2", "2").commit();
        openFavourites();
        // This screen keeps its player in a field named mediaPlayer, not player.
        checkPreview(FavouritesFragment.class, "mediaPlayer");
    }

    @Test
    public void sixthIconTapShowsLoadedInterstitialInstead() throws Exception {
        start();
        // A count of 5 makes the next icon tap the sixth; with an ad loaded, that tap shows the
        // ad, resets the count to 0 and does not start the preview.
        AdCounter.count = 5;
        tap(0, R.id.playpause);
        assertEquals(0, AdCounter.count);
        assertNull(field(RingtoneListFragment.class, null, "player"));
        assertEquals(R.drawable.play, shown(icon(0, R.id.playpause)));

        RingtoneListFragment screen = (RingtoneListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RingtoneListFragment.class.getName());
        ((InterstitialAd) field(RingtoneListFragment.class, screen, "interstitialAd")).show();
        AdCounter.count = 5;
        tap(0, R.id.fav);
        assertEquals(6, AdCounter.count);
        assertTrue(favourites().contains("1"));

        openFavourites();
        AdCounter.count = 5;
        // The new favourites screen loads its own ad, so this sixth tap shows it instead of
        // toggling, and "1" stays stored.
        tap(0, R.id.fav);
        assertEquals(0, AdCounter.count);
        assertTrue(favourites().contains("1"));
    }
}
