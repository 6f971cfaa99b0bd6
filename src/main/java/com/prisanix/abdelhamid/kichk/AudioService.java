package com.prisanix.abdelhamid.kichk;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with a MediaPlayer: an asset from the playlist's folder, a
 * remote file or a live stream. Screens bind to it (action audio.action.START) for its state and
 * start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions (extra TRACK_INDEX for PLAY). It broadcasts
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR. When a track
 * ends it moves on by the playlist's repeat and playlist modes and stops at the end with repeat off.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.prisanix.abdelhamid.kichk.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.prisanix.abdelhamid.kichk.audio.action.PAUSE";
    static final String ACTION_STOP = "com.prisanix.abdelhamid.kichk.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.prisanix.abdelhamid.kichk.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.prisanix.abdelhamid.kichk.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.prisanix.abdelhamid.kichk.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.prisanix.abdelhamid.kichk.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.prisanix.abdelhamid.kichk.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.prisanix.abdelhamid.kichk.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.prisanix.abdelhamid.kichk.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.prisanix.abdelhamid.kichk.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.prisanix.abdelhamid.kichk.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.prisanix.abdelhamid.kichk.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.prisanix.abdelhamid.kichk.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.prisanix.abdelhamid.kichk.broadcast.ERROR";

    private Playlist playlist;
    private AudioItem currentItem;
    /** The assets folder of the playlist currentItem was started from. */
    private String currentFolder;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoplay;
    /** True once a track was started; the screens' first-run autoplay ends there. */
    private boolean started;

    static String getPlayAction() {
        return ACTION_PLAY;
    }

    static String getPauseAction() {
        return ACTION_PAUSE;
    }

    static String getStopAction() {
        return ACTION_STOP;
    }

    static String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    static String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action) && playlist != null) {
            // The track already loaded is resumed, any other one is started.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (isStopped() || !isCurrentItem(playlist.getItem(index))) {
                play(index);
            } else if (isPaused()) {
                if (prepared) {
                    player.start();
                }
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
        } else if (ACTION_PAUSE.equals(action) && (isPlaying() || state == PlaybackState.Preparing)) {
            // A track paused while it prepares is not started when it is ready.
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(AdvanceType.MANUAL);
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Brings the playlist in line with the player after it was handed over or changed: the track
     * being played becomes its current one and it takes the player's state. With autoplay on, a
     * stopped player then starts the current track, once.
     */
    void syncPlaylist() {
        if (playlist == null) {
            return;
        }
        int index = playlist.indexOfItem(currentItem);
        if (index == -1 && currentItem != null) {
            index = playlist.indexOfFilename(currentItem.getFilename());
        }
        if (!isCurrentItem(playlist.getItem(index))) {
            index = -1;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        }
        playlist.setPlaybackState(index != -1 ? state : PlaybackState.Stopped);
        if (autoplay && isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
            autoplay = false;
            play(playlist.getCurrentIndex());
        }
    }

    /**
     * Whether the next syncPlaylist starts the current track of a stopped player.
     */
    void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    /**
     * The connections pass their screen's first-run flag on every bind; it arms autoplay only until
     * a track was started, so a track stopped or paused stays so when a screen comes back.
     */
    void configure(boolean autoplay) {
        setAutoplay(autoplay && !started);
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    /**
     * The track loaded in the player, or null when stopped.
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isActive() {
        return !isStopped();
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True when the player has its track ready: playing or paused.
     */
    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.getMedia() == Media.STREAM;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track's length in ms, or -1 when not prepared or a live stream.
     */
    int getDuration() {
        return isPrepared() && !isStreaming() ? player.getDuration() : -1;
    }

    /**
     * The position in ms, or -1 when not prepared.
     */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int msec) {
        if (isPrepared()) {
            player.seekTo(msec);
            sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, msec));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (!isPaused()) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playlist.advance(AdvanceType.AUTOMATIC);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Starts the track at index; an index that is no track starts the first one in play order.
     */
    private void play(int index) {
        started = true;
        release();
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.advance(AdvanceType.MANUAL);
            index = playlist.getCurrentIndex();
        }
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentFolder = String.valueOf(playlist.getFolder());
        String title = currentItem.getTitle();
        nowPlayingText = title != null && title.length() > 0 ? title : currentItem.getFilename();
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getFilename());
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
            } else {
                player.setDataSource(currentItem.getFilename());
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops and tells the screens the current track cannot be played.
     */
    private void fail() {
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * True when item is the track loaded in the player: an asset only from the same folder.
     */
    private boolean isCurrentItem(AudioItem item) {
        return AudioItem.isSameItem(item, currentItem)
                && (!item.isAsset() || String.valueOf(playlist.getFolder()).equals(currentFolder));
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }
        sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
