package com.dradario.teloletbuskekinian;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen and the cursor over them. The screen, its list rows and
 * AudioService share one Playlist, so they share its current index and playback state. The
 * cursor moves along the play order: the list order, or the shuffled order in SHUFFLE mode.
 */
final class Playlist {

    /** The names are stored in preferences, so they keep their spelling. */
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** The names are stored in preferences, so they keep their spelling. */
    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Whether playback goes on to the next track by itself when a track ends. */
    enum PlaylistAutoMode {
        AUTOMATIC,
        MANUAL
    }

    /** What moves the cursor: the listener, or the end of a track. */
    enum PlaylistTrigger {
        MANUAL,
        AUTOMATIC
    }

    private static final Random random = new Random();

    /** The screen's playlist path, which also names the asset folder of its tracks. */
    String id;
    String assetFolder;
    String title;
    String description;
    String author;
    String category;
    String coverImage;
    String language;
    String copyright;
    String website;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistAutoMode autoMode = PlaylistAutoMode.AUTOMATIC;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order as item indexes; null until the first shuffle. */
    private int[] order;
    private int currentIndex = -1;

    /**
     * Whether the track arrays name a podcast feed, which the playlist manager must expand into
     * its episodes before the playlist can be shown.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST_FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared. A playlist holds all of its tracks from the moment it
     * is built or loaded, so there is nothing left to load.
     */
    static void ensureLoaded() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no track is current. */
    int getCurrentIndex() {
        return currentIndex;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** An index that names no track leaves no track current. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist, told by its id, whatever its tracks and order. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same list order. */
    boolean contentEquals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        List<AudioItem> others = ((Playlist) other).items;
        if (others.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(others.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * A new random play order. The current track comes first in it, so every other track plays
     * before it comes round again.
     */
    void shuffle() {
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        int first = 0;
        if (isValidIndex(currentIndex)) {
            order[currentIndex] = 0;
            order[0] = currentIndex;
            first = 1;
        }
        for (int i = n - 1; i > first; i--) {
            int j = first + random.nextInt(i - first + 1);
            int swapped = order[i];
            order[i] = order[j];
            order[j] = swapped;
        }
    }

    /**
     * Moves the cursor to the next track of the play order. The end of a track (AUTOMATIC) stays
     * on the track with ONE_TRACK, and goes nowhere when the playlist is not AUTOMATIC. Past the
     * last track the cursor wraps to the first only with ALL_TRACKS. Returns false when there is
     * no track to go on with; the cursor then stays.
     */
    boolean advance(PlaylistTrigger trigger) {
        if (trigger == PlaylistTrigger.AUTOMATIC) {
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
            if (autoMode != PlaylistAutoMode.AUTOMATIC) {
                return false;
            }
        }
        return move(1);
    }

    /** Moves the cursor back along the play order; before the first track it wraps only with ALL_TRACKS. */
    void previous() {
        move(-1);
    }

    private boolean move(int step) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && order == null) {
            shuffle();
        }
        int position;
        if (currentIndex < 0) {
            position = step > 0 ? 0 : n - 1;
        }
        else {
            position = (shuffled ? positionInOrder(currentIndex) : currentIndex) + step;
        }
        if (position < 0 || position >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + n) % n;
        }
        currentIndex = shuffled ? order[position] : position;
        return true;
    }

    private int positionInOrder(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. A screen fills it from its four parallel string arrays (files, titles,
     * descriptions, track types). A playlist manager hands it the raw arrays to expand: each
     * podcast feed entry is fetched over HTTP and replaced by one item per enclosure of the feed.
     * Expanding blocks, so it runs on the manager's worker thread; cancel() may come from any
     * thread and breaks off a fetch in progress.
     */
    static final class PlaylistExpander {
        /** Becomes the playlist's id and asset folder. */
        String playlistPath;
        PlaylistAutoMode autoMode = PlaylistAutoMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen the playlist is built for. */
        String activityClassName;
        String title;
        String description;
        String author;
        String category;
        String coverImage;
        String language;
        String copyright;
        String website;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.playlistPath = id;
            this.title = title;
        }

        /** Adds the tracks the arrays name, as they are: nothing is fetched. */
        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /** Adds the tracks the arrays name, each podcast feed replaced by its episodes. Blocks. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        addEpisodes(files[i]);
                    }
                    else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            }
            finally {
                running = false;
            }
            return this;
        }

        private void addEpisodes(String feedUrl) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection = c;
                // Set before cancelled is read, and cancel() sets cancelled before it reads the
                // connection: one of the two always sees the other.
                if (cancelled) {
                    return;
                }
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                try (InputStream in = c.getInputStream()) {
                    readFeed(in);
                }
                finally {
                    c.disconnect();
                    connection = null;
                }
            }
            catch (IOException | XmlPullParserException e) {
                // A cancel disconnects, which also ends the read with an IOException.
                failed = !cancelled;
            }
        }

        /** Reads an RSS document: each item gives one track per enclosure, named by the item. */
        private void readFeed(InputStream in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String feedTitle = null;
            String itemTitle = null;
            String itemDescription = null;
            List<String> enclosures = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        enclosures = new ArrayList<>();
                        itemTitle = null;
                        itemDescription = null;
                    }
                    else if ("title".equals(name)) {
                        String text = parser.nextText();
                        if (enclosures != null) {
                            itemTitle = text;
                        }
                        else if (feedTitle == null) {
                            feedTitle = text;
                        }
                    }
                    else if ("description".equals(name) && enclosures != null) {
                        itemDescription = parser.nextText();
                    }
                    else if ("enclosure".equals(name) && enclosures != null) {
                        enclosures.add(parser.getAttributeValue(null, "url"));
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    for (String url : enclosures) {
                        AudioItem episode = new AudioItem(url, itemTitle, itemDescription, AudioItem.TrackType.REMOTE_FILE);
                        episode.album = feedTitle;
                        items.add(episode);
                    }
                    enclosures = null;
                }
            }
        }

        /** Made, and not yet expanding. */
        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** The playlist, or null when a feed could not be read or the expansion was cancelled. */
        Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistPath;
            playlist.assetFolder = playlistPath;
            playlist.autoMode = autoMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.coverImage = coverImage;
            playlist.language = language;
            playlist.copyright = copyright;
            playlist.website = website;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist kept in one of the app's private files, as JSON with the time it was saved.
     * Setting state to CANCELLED from another thread stops a load, or a save that has not yet
     * started writing.
     */
    static final class PlaylistStore {
        enum FileState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        volatile FileState state = FileState.IDLE;
        /** When the playlist was saved, in milliseconds since 1970. */
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isReading() {
            return state == FileState.READING;
        }

        boolean isWriting() {
            return state == FileState.WRITING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /** The playlist the last load read, or null. */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish();
            }
            catch (JSONException e) {
                fail();
                throw new IOException(e);
            }
            catch (IOException e) {
                fail();
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            try {
                JSONObject json = toJson(playlist);
                if (isCancelled()) {
                    throw new InterruptedIOException("cancelled before writing " + filename);
                }
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finish();
            }
            catch (JSONException e) {
                fail();
                throw new IOException(e);
            }
            catch (IOException e) {
                fail();
                throw e;
            }
        }

        private void finish() {
            if (state != FileState.CANCELLED) {
                state = FileState.DONE;
            }
        }

        private void fail() {
            if (state != FileState.CANCELLED) {
                state = FileState.FAILED;
            }
        }

        /** Stops between tracks when cancelled, leaving only what was read so far. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.assetFolder = json.optString("assetFolder", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.coverImage = json.optString("coverImage", null);
            p.language = json.optString("language", null);
            p.copyright = json.optString("copyright", null);
            p.website = json.optString("website", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.autoMode = PlaylistAutoMode.valueOf(json.getString("autoMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length() && !isCancelled(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
                        item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                p.items.add(audioItem);
            }
            JSONArray order = json.optJSONArray("order");
            if (order != null && order.length() == p.items.size()) {
                p.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        private JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("id", p.id)
                    .put("assetFolder", p.assetFolder)
                    .put("title", p.title)
                    .put("description", p.description)
                    .put("author", p.author)
                    .put("category", p.category)
                    .put("coverImage", p.coverImage)
                    .put("language", p.language)
                    .put("copyright", p.copyright)
                    .put("website", p.website)
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("autoMode", p.autoMode.name())
                    .put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.items.size() && !isCancelled(); i++) {
                AudioItem item = p.items.get(i);
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            json.put("items", items);
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int index : p.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            return json;
        }
    }
}
