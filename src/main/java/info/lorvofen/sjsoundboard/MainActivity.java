/*
 * Shows a list of sound clips between two banner ads, plays a clip when its row is tapped, and
 * offers a long-press menu to set the clip as ringtone or notification tone or to share it.
 * onCreate loads both ads, raises the music stream to full volume and checks runtime permissions;
 * dorest builds the list either right away, when permissions are already held, or later from
 * onRequestPermissionsResult. The menu handlers copy the raw resource to external storage with
 * saveas and then pass the returned path on. For ringtone and notification the path goes to
 * addToMediaStore and then to setAsRingtone or setNotification; for sharing it goes to share.
 * listItem and listsounds are parallel arrays indexed by list position, and soundresource holds
 * the resource id most recently picked.
 */
package info.lorvofen.sjsoundboard;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Labels shown in the list, loaded in dorest from R.array.array_sjtext; entry i must describe
     * the clip at listsounds[i], and both stay null until dorest runs.
     */
    String[] listItem;
    int[] listsounds;
    AdView adView1;
    AdView adView2;

    AdRequest adRequest1;
    AdRequest adRequest2;

    /**
     * Raw resource id of the last tapped or long-pressed clip; onCreate sets it to 0, and the menu
     * handlers skip their work while it is 0.
     */
    int soundresource;
    TextView textView;
    ListView listView;

    /**
     * Lets onRequestPermissionsResult tell the answers to this activity's own request apart from
     * other requests.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * hasPermissions checks these together and requestNecessaryPermissions asks for them in one
     * request, so adding an entry here affects both.
     */
    String permissions[] = {"android.permission.ACCESS_NETWORK_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Used both as the context menu titles and, by string equality, to decide which item was
     * chosen in onContextItemSelected, so the three entries must stay distinct.
     */
    String options[] = {"Set as ringtone", "Set as notification", "Share"};

    /**
     * Each tap replaces this reference with a new player; an earlier player still playing keeps
     * running until its own completion listener releases it.
     */
    private static MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        /*** Top Ad setup ***/
        adView1 = findViewById(R.id.ad_view1);
        adRequest1 = new AdRequest.Builder().build();
        // On failure the error code is shown in a toast; on success the banner is made visible if
        // it was GONE, so the layout may start with it hidden.
        adView1.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Toast.makeText(getApplicationContext(), "Ad did not load " + errorCode,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAdLoaded() {
                if (adView1.getVisibility() == View.GONE) {
                    adView1.setVisibility(View.VISIBLE);
                }
            }
        });
        // Loading is asynchronous; the listener above reports the outcome later.
        adView1.loadAd(adRequest1);

        /*** Bottom Ad setup ***/
        adView2 = findViewById(R.id.ad_view2);
        adRequest2 = new AdRequest.Builder().build();
        adView2.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Toast.makeText(getApplicationContext(), "Ad did not load " + errorCode,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAdLoaded() {
                if (adView2.getVisibility() == View.GONE) {
                    adView2.setVisibility(View.VISIBLE);
                }
            }
        });
        adView2.loadAd(adRequest2);

        // Set volume for the music stream used by sound playback
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Runs on every onCreate, and flag 0 changes the volume without showing the system volume
        // UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0); //music volume is max

        soundresource = 0;

        // The permission request returns at once and the user's answer arrives later in
        // onRequestPermissionsResult, so join only waits for the request to be sent.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!hasPermissions()) {
                        checkPermissions();
                    }
                }
            }
        });

        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // An interrupted wait closes the activity instead of building the list.
            finish();
        }

        // True when permissions were granted earlier or the device is below API 23; otherwise the
        // list is built only once the permission callback runs.
        if (hasPermissions()) {
            dorest();
        }
    }

    /*** Functions needed for permission ***/

    private void checkPermissions() {
        if (!hasPermissions()) {
            requestNecessaryPermissions();
        }
    }

    /**
     * Below API 23 it returns true without checking; from API 23 every entry of permissions must
     * be granted, and only then is done set to true.
     */
    private boolean hasPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        for (String permission : permissions) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        done = true;
        return true;
    }

    private void requestNecessaryPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Combined with AND across every result received, so once a denial is seen it stays false for
     * the life of this activity instance.
     */
    boolean allowed = true;
    boolean done = false;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        done = false;
        // Results for other request codes, or an empty result array as after a cancelled dialog,
        // leave allowed unchanged.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            for (int g : grantResults) {
                allowed = allowed && (g == PackageManager.PERMISSION_GRANTED);
            }
        }

        if (!allowed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String p : permissions) {
                    // A toast can appear once for each denied permission that qualifies, so two
                    // denials can give two toasts.
                    if (shouldShowRequestPermissionRationale(p)) {
                        Toast.makeText(this, "Permissions denied", Toast.LENGTH_LONG).show();
                    }
                }
            }
            // finish only schedules the activity to close; execution continues to the dorest call
            // below.
            finish();
        }
        done = true;
        dorest();
    }

    /**
     * Binds the list views, loads the labels and the matching clip ids, and wires tap playback and
     * the long-press menu.
     */
    private void dorest() {

        listView = findViewById(R.id.listView);
        textView = findViewById(R.id.textView);

        listItem = getResources().getStringArray(R.array.array_sjtext);

        // 31 clip ids in the same order as the label array; a label array with more entries would
        // make a tap on an extra row throw ArrayIndexOutOfBoundsException.
        listsounds = new int[]{
                R.raw.didibreakyour,
                R.raw.doasisayandyoulive,
                R.raw.doeshelooklikeabitch,
                R.raw.dontgivemeattitude,
                R.raw.flockofseagulls,
                R.raw.fu,
                R.raw.fuckeduprepugnantshit,
                R.raw.getoutofmyface,
                R.raw.givemeacall,
                R.raw.holdontoyourbutt,
                R.raw.howwouldyouknowthat,
                R.raw.idontrememberaskingyou,
                R.raw.ihavehadenough,
                R.raw.imamushroomcloud,
                R.raw.imgonnawalktheearth,
                R.raw.kahuna,
                R.raw.motherfucker,
                R.raw.myjob,
                R.raw.saywhatagain,
                R.raw.shityeah,
                R.raw.shutthefuckup,
                R.raw.shutthefuckupfatman,
                R.raw.snakesoncrack,
                R.raw.werecoolandthegang,
                R.raw.whatcountryyoufrom,
                R.raw.wtf,
                R.raw.youbestbackoff,
                R.raw.youcantsayno,
                R.raw.younameit,
                R.raw.yourasmartmotherfuckerman,
                R.raw.yourassainttalkingyourway
        };

        //the text array
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.mylist, R.id.textView, listItem);
        //the text list
        listView.setAdapter(adapter);
        //context menu
        registerForContextMenu(listView);


        //user clicks on something
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The tapped row position picks the clip; for example, tapping row 2 plays
                // R.raw.doeshelooklikeabitch.
                soundresource = listsounds[i];

                mp = MediaPlayer.create(getApplicationContext(), soundresource);

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Frees the player once playback ends; the reference in the static field
                        // is not cleared.
                        mp.release();
                    }
                });

                mp.start();

            }
        });

    }

    /*** Context Menu **/

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // The items are added in the order of options, without ids, so onContextItemSelected tells
        // them apart by title.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(options[0]);
        menu.add(options[1]);
        menu.add(options[2]);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The result of the superclass call is ignored, and the method returns true on every path.
        super.onContextItemSelected(item);
        if (item.getTitle().equals(options[0])) {
            // Position of the long-pressed row, taken from the menu info that the ListView
            // registered for the context menu supplies.
            int index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            soundresource = listsounds[index];
            if (soundresource != 0) {
                // From API 23 changing the default tones needs the write-settings grant; without
                // it the system page for this package opens and nothing is saved, so the user must
                // choose the item again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.System.canWrite(getApplicationContext())) {
                    // request user permission for our app.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    return true;
                }

                // save a copy of sound with new name
                String filename = saveas(soundresource, "ringtone1.mp3", "ringtone", true, false);

                // An empty string is how saveas reports a failed read or write.
                if (filename.isEmpty()) {
                    Toast.makeText(this, "Couldn't save the sound", Toast.LENGTH_LONG).show();
                    return true;
                }

                // manually add to sound db
                addToMediaStore(filename, "ringtone1", true, false);

                // settings database
                try {
                    // Any throwable from starting the scan is shown in a toast together with its
                    // message.
                    setAsRingtone(filename);
                } catch (Throwable e) {
                    Toast.makeText(this, e.getMessage() + "  Couldn't write settings", Toast.LENGTH_LONG).show();
                }

            }
        } else if (item.getTitle().equals(options[1])) {
            // Same steps as the ringtone branch, using a separate file so ringtone and
            // notification copies do not overwrite each other.
            int index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            soundresource = listsounds[index];
            if (soundresource != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.System.canWrite(getApplicationContext())) {
                    // request user permission for our app.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    return true;
                }

                // save a copy of sound with new name
                String filename = saveas(soundresource, "notification1.mp3",
                        "notify", false, true);

                if (filename.isEmpty()) {
                    Toast.makeText(this, "Couldn't save the sound", Toast.LENGTH_LONG).show();
                    return true;
                }

                // manually add to sound db
                addToMediaStore(filename, "notification1", false, true);

                // settings database
                try {
                    setNotification(filename);
                } catch (Throwable e) {
                    Toast.makeText(this, e.getMessage() + "  Couldn't write settings", Toast.LENGTH_LONG).show();
                }

            }
        } else if (item.getTitle().equals(options[2])) {
            int index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            soundresource = listsounds[index];
            if (soundresource != 0) {
                // The same write-settings check applies here, so sharing also opens the settings
                // page when that grant is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.System.canWrite(getApplicationContext())) {
                    // request user permission for our app.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    return true;
                }
                // Saved as share1.mp3 and not added to the media store; only the file path is
                // passed to share.
                String filename = saveas(soundresource, "share1.mp3",
                        "share", false, false);

                if (filename.isEmpty()) {
                    Toast.makeText(this, "Couldn't save the sound", Toast.LENGTH_LONG).show();
                    return true;
                }
                share(filename);

            }
        }

        return true;
    }

    /**
     * Reads the whole raw resource into a buffer sized by available() and writes it to the sa
     * folder under external storage. For example, with outfilename "ringtone1.mp3" and storage at
     * /storage/emulated/0 it returns /storage/emulated/0/sa/ringtone1.mp3, or "" on any IO
     * failure.
     */
    public String saveas(int srcres, String outfilename, String subdir, boolean isRing, boolean isNotif) {

        byte[] buffer;

        InputStream fIn = getBaseContext().getResources().openRawResource(srcres);

        String sd = Environment.getExternalStorageDirectory().getAbsolutePath();

        try {
            int size = fIn.available();
            buffer = new byte[size];
            fIn.read(buffer);
            fIn.close();
        } catch (IOException e) {
            return "";
        }

        // mkdirs also creates missing parents; its result is not checked, so a folder that cannot
        // be created shows up as FileNotFoundException below and yields "".
        String path = sd + "/sa/";
        // Check if the folder exists, and if it does not then create it.
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        // Set the name of the file and the path we are saving it to.
        try (FileOutputStream writer = new FileOutputStream(path + outfilename)) {
            writer.write(buffer);
            writer.flush();

        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            return "";
        }

        return path + outfilename;

    }

    /**
     * Requests a media scan of the file, then inserts a row holding the path, title, artist, MIME
     * type and type flags so the file can appear in the tone pickers; the Uri returned by insert
     * is not kept.
     */
    public void addToMediaStore(String fullfilename, String ttl, boolean ring, boolean noti) {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fullfilename)));
        File file = new File(fullfilename);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, ttl);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.ARTIST, ttl);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ring);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, noti);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        getApplicationContext().getContentResolver().insert(
                uri,
                values
        );
    }

    // Method to set the ringtone
    public boolean setAsRingtone(String filename) {
        // The scan runs asynchronously; its callback makes the scanned Uri the default ringtone,
        // and a failure inside the callback is swallowed.
        final Context context = this.getApplicationContext();

        MediaScannerConnection.scanFile(context, new String[]{filename},
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        System.out.println("Ringtone file " + path + " was scanned successfully: " + uri);

                        // When no path comes back, the Uri is instead derived from the path of
                        // DEFAULT_RINGTONE_URI.
                        if (path == null || path.isEmpty()) {
                            String path1 = Settings.System.DEFAULT_RINGTONE_URI.getPath();
                            File file = new File(path1);
                            Uri uri1 = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                            try {
                                RingtoneManager.setActualDefaultRingtoneUri(context,
                                        RingtoneManager.TYPE_RINGTONE, uri1);
                            } catch (Throwable t1) {
                            }

                        } else {
                            try {
                                RingtoneManager.setActualDefaultRingtoneUri(context,
                                        RingtoneManager.TYPE_RINGTONE, uri);
                            } catch (Throwable t) {
                            }
                        }
                    }
                });

        // Shown and followed by return true before the scan callback runs, so it does not reflect
        // whether the ringtone was actually changed.
        Toast.makeText(context, "Ringtone has been set successfully", Toast.LENGTH_SHORT).show();

        return true;
    }

    // Method to set the notification tone
    public void setNotification(String filename) {

        // Same pattern as setAsRingtone but sets TYPE_NOTIFICATION; its fallback Uri is also
        // derived from DEFAULT_RINGTONE_URI.
        final Context context = this.getApplicationContext();

        MediaScannerConnection.scanFile(context, new String[]{filename},
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        System.out.println("Notification file " + path + " was scanned successfully: " + uri);

                        if (path == null || path.isEmpty()) {
                            String path1 = Settings.System.DEFAULT_RINGTONE_URI.getPath();
                            File file = new File(path1);
                            Uri uri1 = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                            try {
                                RingtoneManager.setActualDefaultRingtoneUri(context,
                                        RingtoneManager.TYPE_NOTIFICATION, uri1);
                            } catch (Throwable t1) {
                            }

                        } else {
                            try {
                                RingtoneManager.setActualDefaultRingtoneUri(context,
                                        RingtoneManager.TYPE_NOTIFICATION, uri);
                            } catch (Throwable t) {
                            }
                        }
                    }
                });

        // Like the ringtone toast, this appears before the scan callback has run.
        Toast.makeText(context, "Notification tone has been set successfully", Toast.LENGTH_SHORT).show();

    }

    /**
     * Wraps the saved file in a content Uri from FileProvider and opens a chooser for ACTION_SEND;
     * getUriForFile throws IllegalArgumentException when no provider under this authority covers
     * the file's location.
     */
    public void share(String filename) {
        // creating a new variable for the authority(name of the package)
        String authority = getPackageName() + ".provider";

        // creating a variable for our file to be shared.
        File file1 = new File(filename);

        // below line is to get uri from file provider.
        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), authority, file1);

        // creating a new intent for sending a file.
        Intent shareIntent = new Intent();

        // below line is to set action to sending a file
        shareIntent.setAction(Intent.ACTION_SEND);

        // below line is to pass our file uri to intent.
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        // below line is to set type of the file to audio
        shareIntent.setType("audio/mp3");

        // below line is to start our activity to share file to applications.
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

} //  this bracket closes the class MainActivity
