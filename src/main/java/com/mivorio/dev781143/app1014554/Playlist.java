package com.mivorio.dev781143.app1014554;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play mode and a repeat mode. In SHUFFLE mode
 * the tracks are played in a shuffled order; the indexes of getItem and setCurrentIndex always
 * count in list order.
 */
public class Playlist {

    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL moves on to the next track in every repeat mode; TRACK_ENDED stays on the track when
     * repeating one track.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    /**
     * Shared by every playlist, so two lists with the same tracks shuffle into the same order
     * until the seed is reset.
     */
    private static volatile long shuffleSeed = System.nanoTime();

    public String id;
    public String title;
    public String artist;
    public String genre;
    public String album;
    public String artwork;
    /**
     * The assets folder of the local tracks, whose urls are file names inside it.
     */
    public String folder;
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * The shuffled order: the list index of the track played at each position.
     */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    public final int size() {
        return items.size();
    }

    public final boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Null for an index outside the list.
     */
    public final AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public final String getUri(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /**
     * A track can be selected for playing when it is in the list and names a file or address.
     */
    public final boolean isSelectable(int index) {
        return isValidIndex(index) && (items.get(index).url != null)
                && (items.get(index).url.length() > 0);
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public final AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public final int indexOf(AudioItem item) {
        for (int index = 0; index < items.size(); ++index) {
            if (items.get(index).matchesTrack(item)) {
                return index;
            }
        }
        return -1;
    }

    public final int indexOfUri(String uri) {
        for (int index = 0; index < items.size(); ++index) {
            if ((uri != null) && uri.equals(items.get(index).url)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The same playlist has the same id, whatever state each copy is in.
     */
    public final boolean isSamePlaylist(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * True when both copies hold the same tracks in the same play order.
     */
    public final boolean sameTracksAs(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int position = 0; position < size(); ++position) {
            if (!items.get(indexAt(position)).matchesTrack(other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the other copy is this playlist in the same state: names, folder, modes, current
     * track and tracks.
     */
    public final boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        return isSamePlaylist(other) && same(title, other.title) && same(artist, other.artist)
                && same(genre, other.genre) && same(album, other.album)
                && same(artwork, other.artwork) && same(folder, other.folder)
                && (mode == other.mode) && (repeatMode == other.repeatMode)
                && (currentIndex == other.currentIndex) && sameTracksAs(other);
    }

    private static boolean same(String first, String second) {
        return (first == null) ? (second == null) : first.equals(second);
    }

    /**
     * Draws a new play order from the shared seed. The current track stays current.
     */
    public final void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < items.size(); ++index) {
            indexes.add(index);
        }
        Collections.shuffle(indexes, new Random(shuffleSeed));
        order = new int[indexes.size()];
        for (int position = 0; position < order.length; ++position) {
            order[position] = indexes.get(position);
        }
    }

    public static void resetShuffleSeed() {
        shuffleSeed = System.nanoTime();
    }

    /**
     * The list index of the track at a play position.
     */
    private int indexAt(int position) {
        return ((mode == PlaylistMode.SHUFFLE) && (order != null)) ? order[position] : position;
    }

    /**
     * The play position of a list index, or -1.
     */
    private int positionOf(int index) {
        for (int position = 0; position < items.size(); ++position) {
            if (indexAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns it. Past the last track this wraps to the
     * first only when repeating all tracks; otherwise it returns null and the current track stays.
     */
    public final AudioItem advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return null;
        }
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return getCurrent();
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getCurrent();
    }

    /**
     * Moves to the previous track in play order and returns it. Before the first track this wraps
     * to the last only when repeating all tracks; otherwise it returns null.
     */
    public final AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return getCurrent();
    }

    /**
     * True when a track of a local type has its file in the app's assets.
     *
     * @param typesId the track-types array
     * @param filesId the track-files array
     */
    public static boolean hasLocalTracks(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        for (int index = 0; index < types.length; ++index) {
            if (AudioItem.TrackType.fromString(types[index]) == AudioItem.TrackType.LOCAL) {
                try {
                    context.getAssets().open(files[index]).close();
                    return true;
                } catch (IOException e) {
                    // not in the assets
                }
            }
        }
        return false;
    }

    /**
     * Reads and writes a playlist file, a JSON object in the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoadMode {
            PENDING, LOADING, LOADED, SAVING, FINISHED, CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoadMode mode = LoadMode.PENDING;
        public long lastModified;

        private Playlist playlist;
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its modification time. A cancel during the read leaves nothing read.
         */
        public final void load(Context context, String file) throws IOException {
            mode = LoadMode.LOADING;
            File path = context.getFileStreamPath(file);
            StringBuilder builder = new StringBuilder();
            try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                lastModified = path.lastModified();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (mode == LoadMode.CANCELLED) {
                        return;
                    }
                    builder.append(buffer, 0, count);
                }
            }
            text = builder.toString();
            if (mode != LoadMode.CANCELLED) {
                mode = LoadMode.LOADED;
            }
        }

        /**
         * Makes the playlist from the text load read.
         */
        public final Playlist parse(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int index = 0; index < array.length(); ++index) {
                    JSONObject item = array.getJSONObject(index);
                    items.add(new AudioItem(item.optString("url", null),
                            item.optString("title", null),
                            item.optString("description", null),
                            item.optString("artist", null),
                            item.optString("album", null),
                            item.optString("year", null),
                            AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
                playlist.artist = json.optString("artist", null);
                playlist.genre = json.optString("genre", null);
                playlist.album = json.optString("album", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.folder = json.optString("folder", null);
                playlist.mode = PlaylistMode.valueOf(json.getString("mode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    playlist.order = new int[order.length()];
                    for (int position = 0; position < order.length(); ++position) {
                        playlist.order[position] = order.getInt(position);
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
            mode = LoadMode.FINISHED;
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, replacing the file.
         */
        public final void save(Context context, String file) throws IOException {
            mode = LoadMode.SAVING;
            JSONObject json = new JSONObject();
            try {
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("artist", playlist.artist);
                json.put("genre", playlist.genre);
                json.put("album", playlist.album);
                json.put("artwork", playlist.artwork);
                json.put("folder", playlist.folder);
                json.put("mode", playlist.mode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    json.put("order", order);
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("url", item.url);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    object.put("type", item.type.name());
                    items.put(object);
                }
                json.put("items", items);
            } catch (JSONException e) {
                throw new IOException("Unable to write the playlist", e);
            }
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            mode = LoadMode.FINISHED;
        }

        public final boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public final boolean isFinished() {
            return mode == LoadMode.FINISHED;
        }

        public final boolean isRunning() {
            return (mode == LoadMode.LOADING) || (mode == LoadMode.SAVING);
        }

        /**
         * Not started yet, or read and waiting to be parsed.
         */
        public final boolean isPending() {
            return (mode == LoadMode.PENDING) || (mode == LoadMode.LOADED);
        }
    }

    /**
     * Builds a playlist from track arrays: the file (a local track's path in the assets, or an
     * address), title, description and type string of each track.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public String id;
        /**
         * The assets folder of the local tracks when their entries name none.
         */
        public String storageKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String artist;
        public String genre;
        public String album;
        public String artwork;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private String folder;
        private volatile State state = State.PENDING;

        /**
         * A playlist titled with the app's label.
         */
        public PlaylistExpander(Context context) {
            this.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public final PlaylistExpander fromResources(Context context, int filesId, int titlesId,
                                                    int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return expandItems(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds one track per entry of the arrays, with this expander's artist and album. A local
         * track's entry "folder/name.wav" makes "folder" the playlist's folder and "name.wav" the
         * track's url. A cancel stops between tracks.
         */
        public final PlaylistExpander expandItems(String[] files, String[] titles,
                                                  String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (int index = 0; index < files.length; ++index) {
                if (state == State.CANCELLED) {
                    return this;
                }
                AudioItem.TrackType type = AudioItem.TrackType.fromString(types[index]);
                String url = files[index];
                int slash = url.lastIndexOf('/');
                if ((type == AudioItem.TrackType.LOCAL) && (slash > 0)) {
                    folder = url.substring(0, slash);
                    url = url.substring(slash + 1);
                }
                items.add(new AudioItem(url, titles[index], descriptions[index], artist, album, "",
                        type));
            }
            if (state != State.CANCELLED) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * The playlist, or null when cancelled.
         */
        public final Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.folder = (folder != null) ? folder : storageKey;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public final void cancel() {
            state = State.CANCELLED;
        }

        public final boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public final boolean isFinished() {
            return state == State.FINISHED;
        }

        public final boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
