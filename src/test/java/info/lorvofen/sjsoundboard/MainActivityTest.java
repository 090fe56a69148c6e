/*
 * Robolectric tests that drive MainActivity as a user would, then check what the app leaves
 * behind: toasts, started intents, files under external storage, media store inserts and system
 * settings. Each test builds a fresh activity, most through startGranted, and reaches context menu
 * actions by title through longPress, titles and choose. The ReportingScanner shadow stands in for
 * MediaScannerConnection.scanFile. It records paths in a static list that setUp clears, and posts
 * its completion callbacks to the main looper, so a test must idle the looper before checking
 * anything the callback sets.
 */
package info.lorvofen.sjsoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers ReportingScanner for every test in this class, so no test reaches the platform media
 * scanner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ReportingScanner.class)
public class MainActivityTest {

    /**
     * The order matters: the permission request test compares against it element by element, and
     * the rationale test picks the storage permission by its index, 1.
     */
    private static final String[] PERMISSIONS = {"android.permission.ACCESS_NETWORK_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /** The device's media scanner: reports each scanned file back, later, under a content URI. */
    @Implements(MediaScannerConnection.class)
    public static class ReportingScanner {
        /**
         * Static, so it outlives each test instance; setUp clears it. Its size after each add
         * becomes the id in the reported URI, so the first file scanned in a test is reported as
         * EXTERNAL_CONTENT_URI plus "/1".
         */
        static final List<String> scanned = new ArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                scanned.add(path);
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        Integer.toString(scanned.size()));
                // Posting defers the callback until the main looper runs, so the state before the
                // callback and the state after it can be checked separately.
                new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
            }
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this, paths scanned in an earlier test would shift the reported ids and break
        // the isEmpty checks.
        ReportingScanner.scanned.clear();
    }

    /**
     * The grants go on the application before setup, so the activity finds them already held and
     * fills the list during setup, with no onRequestPermissionsResult call.
     */
    private MainActivity startGranted() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    /** Long-presses the row as a user does; returns the context menu dialog that opens. */
    private static AlertDialog longPress(MainActivity activity, int row) {
        // getChildAt counts laid-out children, so a row index matches the adapter position only
        // while the list sits at its top. The assert fails at once if no long-click listener
        // consumed the press.
        assertTrue(list(activity).getChildAt(row).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // The context menu dialog's adapter holds MenuItem objects, so titles are read from
            // them rather than from views.
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses the row and clicks the menu item with that title, as a user does. */
    private static void choose(MainActivity activity, int row, String title) {
        AlertDialog menu = longPress(activity, row);
        // A title missing from the menu gives index -1, so callers must pass the exact menu text.
        shadowOf(menu).clickOnItem(titles(menu).indexOf(title));
    }

    private static byte[] sound(MainActivity activity, int row) throws IOException {
        // listsounds holds a raw resource id per row, so these bytes are what a saved copy of that
        // row must equal.
        try (InputStream in = activity.getResources().openRawResource(activity.listsounds[row])) {
            return in.readAllBytes();
        }
    }

    private static File saved(String name) {
        // Copies are expected in the "sa" folder at the root of external storage.
        return new File(Environment.getExternalStorageDirectory(), "sa/" + name);
    }

    @Test
    public void startListsEverySoundUnderTheActionBarWithTheMusicAtItsLoudest() {
        MainActivity activity = startGranted();

        assertEquals("SJ Soundboard", activity.getSupportActionBar().getTitle());
        ListView list = list(activity);
        // The list and the id array must stay the same length, 31, so that each row maps to a
        // sound.
        assertEquals(31, list.getCount());
        assertEquals(31, activity.listsounds.length);
        assertEquals("Did I break your", list.getItemAtPosition(0));
        assertEquals("Your ass ain't talking your way", list.getItemAtPosition(30));
        // Setup is expected to raise the music stream to its maximum.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void permissionsAreAskedForAndTheListFollowsTheGrant() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The request code 200 is the one the result call below must echo.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Before the grant arrives, no adapter is attached at all.
        assertNull(list(activity).getAdapter());

        activity.onRequestPermissionsResult(200, PERMISSIONS, new int[]{GRANTED, GRANTED});
        assertEquals(31, list(activity).getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDenialWithARationaleSaysSoAndFinishesWhileACancelDoesNot() {
        // The rationale flag is set on the storage permission, the one denied below.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        denied.onRequestPermissionsResult(200, PERMISSIONS, new int[]{GRANTED, DENIED});
        assertEquals("Permissions denied", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(denied.isFinishing());

        MainActivity cancelled = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty arrays are what a cancelled permission dialog delivers. The toast count staying at
        // 1 shows that the cancel adds no toast of its own, and the list still fills.
        cancelled.onRequestPermissionsResult(200, new String[0], new int[0]);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(cancelled.isFinishing());
        assertEquals(31, list(cancelled).getCount());
    }

    @Test
    public void bothBannersShowWithANetwork() {
        MainActivity activity = startGranted();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view2).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutANetworkBothBannersSayTheyDidNotLoad() {
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the AdView stub report error code 2 to each banner's
        // listener, one toast per banner.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = startGranted();

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Ad did not load 2", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view2).getVisibility());
    }

    @Test
    public void aTapPlaysThatRowsSoundAndThePlayerIsReleasedWhenItEnds() {
        // Every player gets a 300 ms duration and no preparation delay, so playback can be run to
        // its end by advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow as it is created, so the test can count the players a tap
        // makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = startGranted();

        // Position 3 is expected to play R.raw.dontgivemeattitude.
        assertTrue(shadowOf(list(activity)).performItemClick(3));
        assertEquals(1, players.size());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(R.raw.dontgivemeattitude, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Advancing the clock 300 ms reaches the completion point; the END state shows that the
        // player was released in response.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aLongPressOffersTheThreeActions() {
        MainActivity activity = startGranted();

        assertEquals(List.of("Set as ringtone", "Set as notification", "Share"),
                titles(longPress(activity, 3)));
    }

    @Test
    public void setAsRingtoneSavesRegistersAndSetsThatRowsSound() throws IOException {
        // Row 4's ringtone copy is expected to be named ringtone1.mp3.
        assertSetsTone(4, "Set as ringtone", "ringtone1.mp3", MediaStore.Audio.Media.IS_RINGTONE,
                Settings.System.RINGTONE, "Ringtone has been set successfully");
    }

    @Test
    public void setAsNotificationSavesRegistersAndSetsThatRowsSound() throws IOException {
        assertSetsTone(1, "Set as notification", "notification1.mp3",
                MediaStore.Audio.Media.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND,
                "Notification tone has been set successfully");
        // Setting a notification tone must leave the ringtone setting untouched.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    /**
     * Chooses the action on the row, then checks the saved copy, the media store insert with its
     * flag, the scan, the toast, and the default tone set to the URI the scanner reports back.
     */
    private void assertSetsTone(int row, String title, String name, String flag, String setting,
                                String toast) throws IOException {
        MainActivity activity = startGranted();
        choose(activity, row, title);

        File file = saved(name);
        assertArrayEquals(sound(activity, row), Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app.getContentResolver()).getInsertStatements();
        // Exactly one insert, so each action registers its copy once.
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        // Both flags are checked: the chosen one must be true and the other explicitly false.
        for (String each : new String[]{MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION}) {
            assertEquals(each.equals(flag), values.getAsBoolean(each));
        }
        assertEquals(List.of(file.getAbsolutePath()), ReportingScanner.scanned);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());

        // The scanner's callback is still queued at this point; only after idling is the default
        // tone set from the reported URI.
        shadowOf(Looper.getMainLooper()).idle();
        // The id is 1 because setUp cleared the scan list and this is the only scan in the test.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                Settings.System.getString(app.getContentResolver(), setting));
    }

    @Test
    public void withoutTheWriteSettingsGrantItOpensThatScreenAndSavesNothing() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denies the write-settings app op for this app, so setting a tone cannot proceed.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = startGranted();
        choose(activity, 4, "Set as ringtone");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
        // The screen is opened for this package only, through a "package:" URI.
        assertEquals(Uri.parse("package:info.lorvofen.sjsoundboard"), started.getData());
        assertFalse(saved("ringtone1.mp3").exists());
        assertTrue(ReportingScanner.scanned.isEmpty());
    }

    @Test
    public void aCopyThatCannotBeSavedIsNeitherSetNorSharedAndTheUserIsTold() throws IOException {
        MainActivity activity = startGranted();
        // A plain file named "sa" occupies the folder's path, so the copy cannot be written there.
        File blocker = new File(Environment.getExternalStorageDirectory(), "sa");
        // The storage root may not exist yet in a fresh environment, and createNewFile needs it.
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());

        choose(activity, 4, "Set as ringtone");
        assertEquals("Couldn't save the sound", ShadowToast.getTextOfLatestToast());
        choose(activity, 2, "Share");
        // Runs any queued work, so a late chooser or a late settings change would show up in the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // One toast per failed action, and nothing registered, scanned, set or started.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertTrue(ReportingScanner.scanned.isEmpty());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOffersThatRowsSoundThroughTheFileProvider() throws IOException {
        MainActivity activity = startGranted();
        choose(activity, 2, "Share");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        // The file provider's authority is the package name plus ".provider", and the URI path
        // repeats the saved file's path under external storage.
        assertEquals(Uri.parse("content://info.lorvofen.sjsoundboard.provider/sa/share1.mp3"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(sound(activity, 2), Files.readAllBytes(saved("share1.mp3").toPath()));
    }
}
