/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its
 * folder and the sound type from the extras and copies the audio into the public folder for that
 * type. It then registers the copy with MediaStore and makes the returned URI the default for the
 * type. The sender learns the outcome only through a local broadcast.
 */
package com.mivorio.dev781143.app1014554;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound: copies it into
 * the shared folder for that sound type, registers the copy with MediaStore and sets it as the
 * default, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev781143.app1014554.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev781143.app1014554.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Intent param: int, a RingtoneManager type.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev781143.app1014554.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev781143.app1014554.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014554.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false unless the default was set, so both an IOException and a null URI from
        // register lead to the ERROR broadcast.
        boolean set = false;

        try {
            File file = copyToSoundFolder(item, folder, type);
            Uri uri = register(file, item.title, type);

            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);

        // When matching local broadcasts, every intent category must appear in the receiver's
        // filter, so receivers must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A local track is read from the assets, in the playlist's folder; any other track from its
     * address.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        String directory;

        // TYPE_NOTIFICATION and TYPE_ALARM each get their own folder; TYPE_RINGTONE and any other
        // value go to the ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);

        // An existing folder passes. Otherwise the folder and its parents are created, and a
        // failure stops here before any stream is opened.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to make " + dir);
        }

        InputStream in;

        // For folder "songs" and url "a.wav" the asset opened is "songs/a.wav"; a null or empty
        // folder opens "a.wav" from the assets root.
        if (item.isLocalAsset()) {
            in = getAssets().open(((folder != null) && (folder.length() > 0))
                    ? folder + "/" + item.url
                    : item.url);
        } else {
            in = new URL(item.url).openStream();
        }

        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

        // The nested finally blocks close the output and then the input, even when reading or
        // writing throws.
        try {
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        return file;
    }

    /**
     * Replaces any earlier MediaStore entry of the same file with one marked as a sound of the
     * type. Null when MediaStore takes no entry.
     */
    private Uri register(File file, String title, int type) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Guessed from the file's extension; it is null when the extension is not recognised.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one of these flags is true; any other type value sets
        // none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Deleting any row with the same path first keeps the file from being listed twice after a
        // repeat request.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});

        // Null when the provider does not accept the row; onHandleIntent then skips setting the
        // default.
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
