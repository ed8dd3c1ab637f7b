/*
 * Plays one track at a time: a PLAY intent built by newPlayIntent carries title, location and an
 * asset flag, and onStartCommand hands them to play, which replaces any current MediaPlayer, sets
 * its source, prepares it asynchronously and starts it in onPrepared. The service runs in the
 * foreground while playing, and its notification title comes from the static currentPlaylist,
 * which onPlaylistLoaded and onPlaylistExpanded set and every instance shares. The notification is
 * built when play is called, so a later playlist change does not update it.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the track the player hands it, with a notification naming the playlist that is playing.
 * The playlist managers hand it each playlist they load or expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    static final String ACTION_PLAY = "com.fennora.lagudjtrukoleng2020offline.AudioService.action.PLAY";
    static final String EXTRA_TITLE = "com.fennora.lagudjtrukoleng2020offline.extra.TITLE";
    static final String EXTRA_LOCATION = "com.fennora.lagudjtrukoleng2020offline.extra.LOCATION";
    static final String EXTRA_ASSET = "com.fennora.lagudjtrukoleng2020offline.extra.ASSET";

    private static final String CHANNEL_ID = "audio_player";

    // the playlist that is playing
    private static volatile Playlist currentPlaylist;

    /**
     * Null while nothing is loaded; release is the one place that clears it.
     */
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent newPlayIntent(Context context, TrackResult track) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_TITLE, track.title);
        intent.putExtra(EXTRA_LOCATION, track.location);
        intent.putExtra(EXTRA_ASSET, track.asset);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, and a notification posted there needs its
        // channel created first; IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action is ignored.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_LOCATION),
                    intent.getBooleanExtra(EXTRA_ASSET, false));
        }
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(String title, String location, boolean asset) {
        // The previous player is released first, so a new request stops the track that was
        // playing.
        release();
        player = new MediaPlayer();
        try {
            if (asset) {
                // Assets are opened through a descriptor with offset and length because the file
                // sits inside the app package; the player does not need the descriptor once
                // setDataSource returns, so it is closed at once.
                AssetFileDescriptor afd = getAssets().openFd(location);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(location);
            }
        } catch (IOException e) {
            // On a failed source the player is released and the service stops itself instead of
            // going to the foreground.
            e.printStackTrace();
            release();
            stopSelf();
            return;
        }
        player.setOnPreparedListener(this);
        player.prepareAsync();
        // startForeground comes after prepareAsync, so the notification shows while the track is
        // still preparing.
        startForeground(R.id.audio_play_notification, notification(title));
    }

    private Notification notification(String title) {
        Playlist playlist = currentPlaylist;
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(playlist != null ? playlist.name : getString(R.string.app_name))
                .setContentText(title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
