/*
 * Plays music inside an Android media browser service. It uses one static MediaPlayer with audio
 * effects on its session, a MediaSessionCompat whose callbacks set the playback state and repost
 * the notification, and custom RemoteViews whose buttons broadcast actions back to a receiver
 * registered in onCreate. A track change moves the static NowPlaying index and calls playSong,
 * which resets the player, rebuilds the notification and prepares asynchronously. onPrepared then
 * starts playback and a 100 ms loop that posts elapsed time on EventBus. Volume fades run on
 * AsyncTask pool threads. Audio focus, headset unplug and call state changes pause or resume
 * through the same methods, and showNotification must have run before any session callback touches
 * the static views.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import media.mixer.aap.mp3musicdownloader.MP3_Music.activity.MainActivity;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.AlbumArtHelper;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.AppPrefs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.ArtworkLoader;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.DurationUtils;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SwipePrefs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.ToastUtil;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.Track;
import media.mixer.aap.mp3musicdownloader.R;

public class MusicPlayerService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    public static String TAG = "MusicPlayerService";
    /**
     * Both views are replaced on every showNotification call. Callers swap the play/pause icon on
     * them and then repost the notification, because a RemoteViews change shows only after the
     * notification is posted again.
     */
    static RemoteViews bigNotificationViews;
    static RemoteViews smallNotificationViews;
    /**
     * All four effects are created in setupMediaPlayer on the player's audio session, and
     * onDestroy releases them and sets them to null.
     */
    public static BassBoost bassBoost;
    public static Equalizer equalizer;
    /**
     * Set by showNotification and cleared by the close action and by onDestroy, so it is non-null
     * only after a song has been started.
     */
    public static NotificationManager notificationManager;
    public static PresetReverb presetReverb;
    public static Virtualizer virtualizer;

    /**
     * A single static handler runs the progress loop. playSong, the seek-bar event and onDestroy
     * remove progressRunnable from it to stop that loop.
     */
    private static Handler handler = new Handler();

    public AppPrefs appPrefs;

    SwipePrefs swipePrefs;

    /**
     * Used only on the SDK 15 and lower paths to repost notification id 10000.
     */
    NotificationCompat.Builder legacyNotificationBuilder;

    /**
     * Kept as one instance so removeCallbacks can find every pending post of it.
     */
    public Runnable progressRunnable = new ProgressUpdater();

    /**
     * The close action sets this so that the session pause arriving one second later does not
     * restart the foreground notification it has just removed. onPause clears it again.
     */
    public boolean skipNotificationUpdate = false;

    /**
     * Built by showNotification on SDK above 15 and shown through startForeground with id 500.
     */
    Notification notification;

    /**
     * Receives the broadcasts fired by the notification buttons, matched on the action strings
     * registered in onCreate.
     */
    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("volume_booster_play")) {
                    MusicPlayerService.this.togglePlayback();
                } else if (intent.getAction().equals("volume_booster_next")) {
                    MusicPlayerService.this.playNextTrack();
                } else if (intent.getAction().equals("volume_booster_pre")) {
                    MusicPlayerService.this.playPreviousTrack();
                } else if (intent.getAction().equals("volum_booster_close_noti")) {
                    // The close sequence fades out, tells the UI, arms the skip flag, schedules a
                    // session pause and drops the notification. When that pause arrives, onPause
                    // records PAUSED but does not repost anything.
                    MusicPlayerService.this.fadeOutAndPause();
                    EventBus.getDefault().post(new Track("volume_booster_pause"));
                    MusicPlayerService.this.skipNotificationUpdate = true;
                    // The one-second delay outlasts the fade, which is about ten 30 ms steps. By
                    // the time the pause runs, isPlaying is false, so onPause does not start a
                    // second fade or post a second pause event.
                    new Handler().postDelayed(new ClosePauseRunnable(), 1000);
                    if (Build.VERSION.SDK_INT > 15) {
                        MusicPlayerService.this.stopForeground(true);
                    } else {
                        MusicPlayerService.this.stopAndHideNotification();
                    }
                    // Cleared here; showNotification fetches it again for the next song.
                    MusicPlayerService.notificationManager = null;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }


        // Routes the delayed pause through the session so the session state becomes PAUSED as
        // well.
        class ClosePauseRunnable implements Runnable {
            public void run() {
                MusicPlayerService.this.mediaSession.getController().getTransportControls().pause();
            }
        }
    };

    /**
     * Registered for HEADSET_PLUG in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver headsetReceiver = new HeadsetPlugReceiver();

    /**
     * Starts at 1. The headset receiver sets it to 0 on unplug and back to 1 on plug, and while it
     * is 0 every headset broadcast pauses playback.
     */
    private int headsetState = 1;

    private MediaSessionCompat mediaSession;

    /**
     * Set when a transient focus loss pauses playback. Only then does a later focus gain resume
     * it.
     */
    private boolean pausedByFocusLoss = false;

    /**
     * True while the volume is lowered to 0.3 for a focus loss that allows ducking. Regaining
     * focus resets it.
     */
    private boolean ducked = false;

    /**
     * Static and public, so other classes and the static isPlaying read the same player.
     * setupMediaPlayer creates it and onDestroy releases it.
     */
    public static MediaPlayer mediaPlayer;

    private TelephonyManager telephonyManager;

    private PhoneStateListener phoneStateListener;

    /**
     * Set when a ringing or off-hook call pauses playback. Only then does the idle state resume
     * it.
     */
    private boolean pausedByCall = false;


    /**
     * Transport controls from the session, media buttons and this class's own delayed runnables
     * all arrive here.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        // Play request from the media session
        public void onPlay() {
            super.onPlay();
            // Nothing changes unless audio focus is granted; a refused request leaves the player
            // and notification as they were.
            if (MusicPlayerService.this.requestAudioFocus()) {
                MusicPlayerService.this.mediaSession.setActive(true);
                MusicPlayerService.this.setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                // The check prevents a second fade when the delayed play from playSong or
                // togglePlayback finds the player already started. The play event is posted only
                // when this call actually starts it.
                if (!MusicPlayerService.mediaPlayer.isPlaying()) {
                    MusicPlayerService.this.startFadeInPlayback(false);
                    EventBus.getDefault().post(new Track("volume_booster_play"));
                }
                MusicPlayerService.smallNotificationViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_notifi_pause);
                MusicPlayerService.bigNotificationViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_notifi_pause);
                // Newer systems refresh the notification by calling startForeground again with id
                // 500, which also keeps the service in the foreground. Older systems repost id
                // 10000.
                if (Build.VERSION.SDK_INT > 15) {
                    MusicPlayerService.this.startForeground(500, MusicPlayerService.this.notification);
                } else {
                    MusicPlayerService.notificationManager.notify(10000, MusicPlayerService.this.legacyNotificationBuilder.build());
                }
            }
        }

        // Pause request from the media session
        public void onPause() {
            super.onPause();
            try {
                MusicPlayerService.this.setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                // When this follows togglePlayback's fade, the player is already paused, so only
                // the state and icons change.
                if (MusicPlayerService.mediaPlayer.isPlaying()) {
                    MusicPlayerService.this.fadeOutAndPause();
                    EventBus.getDefault().post(new Track("volume_booster_pause"));
                }
                MusicPlayerService.smallNotificationViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_notifi_play);
                MusicPlayerService.bigNotificationViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_notifi_play);
                if (!MusicPlayerService.this.skipNotificationUpdate) {
                    if (Build.VERSION.SDK_INT > 15) {
                        MusicPlayerService.this.startForeground(500, MusicPlayerService.this.notification);
                    } else {
                        MusicPlayerService.notificationManager.notify(10000, MusicPlayerService.this.legacyNotificationBuilder.build());
                    }
                }
                // Cleared every time, so only the first pause after a close skips the repost.
                MusicPlayerService.this.skipNotificationUpdate = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onSkipToNext() {
            MusicPlayerService.this.playNextTrack();
        }

        public void onSkipToPrevious() {
            MusicPlayerService.this.playPreviousTrack();
        }

        public void onStop() {
            super.onStop();
            // Stopping the service leads to onDestroy, which releases the session, effects and
            // player.
            MusicPlayerService.this.stopSelf();
        }
    };

    public static MusicPlayerService instance;


    /**
     * Returns the service set in onCreate, or null before the first onCreate.
     */
    public static MusicPlayerService getInstance() {
        return instance;
    }

    /**
     * The position is reported as -1 (unknown) with speed 0. The action mask is the same in every
     * state.
     */
    private void setPlaybackState(int state) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setState(state, -1, 0.0f);
        this.mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Rebuilds both views with the new title and artist and wires their buttons. On SDK above 15
     * it only builds the notification, and onPlay, onPause or togglePlayback show it. On SDK 15
     * and lower it posts id 10000 at once. The small view gets no previous-button wiring.
     */
    private void showNotification(Context context, String name, String artName) {
        smallNotificationViews = new RemoteViews(getPackageName(), R.layout.notification_music_bar);
        bigNotificationViews = new RemoteViews(getPackageName(), R.layout.notification_music_bar_big);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 100 instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // All four broadcasts share request code 100 but differ by action, so the system keeps
        // them as separate PendingIntents. They reach notificationReceiver.
        PendingIntent pendingIntent_pre = PendingIntent.getBroadcast(context, 100, new Intent("volume_booster_pre"), 0);
        PendingIntent pendingIntent_play = PendingIntent.getBroadcast(context, 100, new Intent("volume_booster_play"), 0);
        PendingIntent pendingIntent_next = PendingIntent.getBroadcast(context, 100, new Intent("volume_booster_next"), 0);
        PendingIntent pendingIntent_clear = PendingIntent.getBroadcast(context, 100, new Intent("volum_booster_close_noti"), 0);
        smallNotificationViews.setOnClickPendingIntent(R.id.layout_notification, pendingIntent);
        bigNotificationViews.setOnClickPendingIntent(R.id.layout_notification, pendingIntent);
        smallNotificationViews.setOnClickPendingIntent(R.id.status_bar_play, pendingIntent_play);
        bigNotificationViews.setOnClickPendingIntent(R.id.status_bar_play, pendingIntent_play);
        smallNotificationViews.setOnClickPendingIntent(R.id.status_bar_next, pendingIntent_next);
        bigNotificationViews.setOnClickPendingIntent(R.id.status_bar_next, pendingIntent_next);
        bigNotificationViews.setOnClickPendingIntent(R.id.status_bar_prev, pendingIntent_pre);
        smallNotificationViews.setOnClickPendingIntent(R.id.status_bar_collapse, pendingIntent_clear);
        bigNotificationViews.setOnClickPendingIntent(R.id.status_bar_collapse, pendingIntent_clear);
        // The pause icon is shown because a new song is about to play.
        smallNotificationViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_notifi_pause);
        bigNotificationViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_notifi_pause);
        smallNotificationViews.setTextViewText(R.id.status_bar_track_name, name);
        bigNotificationViews.setTextViewText(R.id.status_bar_track_name, name);
        smallNotificationViews.setTextViewText(R.id.status_bar_artist_name, artName);
        bigNotificationViews.setTextViewText(R.id.status_bar_artist_name, artName);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT > 15) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Calling createNotificationChannel again with this id on every song does not add
                // a second channel.
                String NOTIFICATION_CHANNEL_ID = "channel-01";
                String channelName = "Channel Name";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);

                Notification.Builder notificationBuilder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
                // The builder sets no content; the custom views assigned below supply all of it.
                notification = notificationBuilder.build();
            } else if (Build.VERSION.SDK_INT >= 16) {
                Notification.Builder notificationBuilder = new Notification.Builder(context);
                notification = notificationBuilder.build();
            }
            notification.contentView = smallNotificationViews;
            notification.bigContentView = bigNotificationViews;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notification.icon = R.drawable.icon_noti;
            } else {
                notification.icon = R.mipmap.ic_launcher;
            }
            // Clears every default and then enables only the default lights, so no default sound
            // or vibration is requested.
            notification.defaults = 0;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

        } else {
            notificationManager.notify(10000, new NotificationCompat.Builder(context)
                    .setContentTitle("iMusic")
                    .setOngoing(true)
                    .setContent(smallNotificationViews)
                    .build());
        }
    }

    /**
     * FadeInTask's onPreExecute calls start on the calling thread before the background ramp
     * begins. Every caller in this class passes false; the progress loop started by onPrepared
     * keeps running across pauses because pausing never removes it.
     */
    private void startFadeInPlayback(boolean withProgressUpdates) {
        if (!mediaPlayer.isPlaying()) {
            new FadeInTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            if (withProgressUpdates) {
                startProgressUpdates();
            }
        }
    }

    /**
     * Play, pause, play/pause toggle, next and previous are advertised in every state.
     */
    private long getAvailableActions() {
        return PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
    }

    /**
     * Pauses at once with no fade, as used for headset unplug. A session pause one second later
     * records PAUSED and swaps the icons through onPause.
     */
    private void pausePlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        EventBus.getDefault().post(new Track("volume_booster_pause"));
        new Handler().postDelayed(new DelayedPauseRunnable(), 1000);
    }

    /**
     * Uses the stream-based request with this service as the listener, so later focus changes
     * arrive in onAudioFocusChange.
     */
    private boolean requestAudioFocus() {
        return ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    private void initMediaSession() {
        // Media button presses go to MediaButtonReceiver, which forwards them to this session's
        // callback. Publishing the token lets controllers reach the session.
        this.mediaSession = new MediaSessionCompat(getApplicationContext(), "VolumeBoosterMusicService", new ComponentName(getApplicationContext(), MediaButtonReceiver.class), null);
        this.mediaSession.setCallback(this.mediaSessionCallback);
        this.mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent intent = new Intent("android.intent.action.MEDIA_BUTTON");
        intent.setClass(this, MediaButtonReceiver.class);
        this.mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 0, intent, 0));
        setSessionToken(this.mediaSession.getSessionToken());
    }

    private void updateMediaMetadata() {
        // Runs on a pool thread because building the metadata loads artwork bitmaps.
        new MetadataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Returning null refuses every media browser connection, so onLoadChildren is never asked for
     * items.
     */
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return null;
    }

    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
    }

    /**
     * The order matters. The progress loop stops first, and reset returns the player to the idle
     * state, where setDataSource is allowed. The notification is rebuilt before preparing, and
     * onPrepared starts playback once prepareAsync finishes.
     */
    public void playSong(String path, String title, String artist) {
        handler.removeCallbacks(this.progressRunnable);
        mediaPlayer.reset();
        try {
            EventBus.getDefault().post(new Track("volum_booster_update_song_info"));
            showNotification(this, title, artist);
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                updateMediaMetadata();
                // One second later the session play marks the state PLAYING and reposts the
                // foreground notification. If onPrepared has already started the player, onPlay
                // skips its fade.
                new Handler().postDelayed(new DelayedPlayRunnable(), 1000);
            } catch (IOException e) {
                ToastUtil.showToast(getApplicationContext(), "mp3 not found");
                e.printStackTrace();
                playNextTrack();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                ToastUtil.showToast(this, "Can not play this Song");
            } catch (SecurityException e) {
                e.printStackTrace();
                ToastUtil.showToast(this, "Can not play this Song");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                ToastUtil.showToast(this, "Can not play this Song");
                playNextTrack();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * The first tick comes after 100 ms, and ProgressUpdater reposts itself after that. Each call
     * adds one more self-reposting loop, while a single removeCallbacks clears all of them.
     */
    public void startProgressUpdates() {
        handler.postDelayed(this.progressRunnable, 100);
    }

    // The elapsed-time posts stop while the seek bar is held and start again when it is let go.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Track track) {
        // Any other label, including this service's own play and pause posts, falls through with
        // no effect.
        if (track.label.equals("volum_booster_start_change_seekbar")) {
            handler.removeCallbacks(this.progressRunnable);
        } else if (track.label.equals("volum_booster_stop_change_seekbar")) {
            startProgressUpdates();
        }
    }

    /**
     * Creates the player, wires all listeners to this service and attaches the four effects to its
     * audio session at priority 0. When the equalizer preference is the string "1", it enables the
     * effects and applies the saved reverb and strength values; otherwise it disables all four.
     */
    public void setupMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
            this.appPrefs = new AppPrefs(getApplicationContext());
            presetReverb = new PresetReverb(0, mediaPlayer.getAudioSessionId());
            try {
                if (this.appPrefs.getEqualizerOn().equals("1")) {
                    equalizer.setEnabled(true);
                    presetReverb.setEnabled(true);
                    bassBoost.setEnabled(true);
                    virtualizer.setEnabled(true);
                    // The preset is first set straight from the preference and then remapped
                    // below: 1 becomes 5, 2 becomes 3, 3 becomes 4, 4 becomes 2 and 5 becomes 1.
                    // The values 0 and 6 stay as they are, and any other value keeps the direct
                    // setting.
                    presetReverb.setPreset((short) Integer.parseInt(this.appPrefs.getReverbPreset()));
                    // Strength is the saved progress times 18, integer-divided by 1000. A progress
                    // of 500 gives 9 and 1000 gives 18, while anything below 56 gives 0.
                    bassBoost.setStrength((short) ((Integer.parseInt(this.appPrefs.getBassBoostProgress()) * 18) / 1000));
                    virtualizer.setStrength((short) ((Integer.parseInt(this.appPrefs.getVirtualizerProgress()) * 18) / 1000));
                    mediaPlayer.attachAuxEffect(bassBoost.getId());
                    mediaPlayer.setAuxEffectSendLevel(1.0f);
                    if (Integer.parseInt(this.appPrefs.getReverbPreset()) == 0) {
                        presetReverb.setPreset((short) 0);
                    } else if (Integer.parseInt(this.appPrefs.getReverbPreset()) == 1) {
                        presetReverb.setPreset((short) 5);
                    } else if (Integer.parseInt(this.appPrefs.getReverbPreset()) == 2) {
                        presetReverb.setPreset((short) 3);
                    } else if (Integer.parseInt(this.appPrefs.getReverbPreset()) == 3) {
                        presetReverb.setPreset((short) 4);
                    } else if (Integer.parseInt(this.appPrefs.getReverbPreset()) == 4) {
                        presetReverb.setPreset((short) 2);
                    } else if (Integer.parseInt(this.appPrefs.getReverbPreset()) == 5) {
                        presetReverb.setPreset((short) 1);
                    } else if (Integer.parseInt(this.appPrefs.getReverbPreset()) == 6) {
                        presetReverb.setPreset((short) 6);
                    }
                } else {
                    equalizer.setEnabled(false);
                    presetReverb.setEnabled(false);
                    bassBoost.setEnabled(false);
                    virtualizer.setEnabled(false);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless the player is playing. The pause happens on the main thread after a ramp
     * of about ten 30 ms steps, and the volume is left near zero; FadeInTask ramps it back up from
     * 0.
     */
    public void fadeOutAndPause() {
        if (mediaPlayer.isPlaying()) {
            new FadeOutPauseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Any exception, such as a null player, is reported as not playing.
     */
    public static boolean isPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When playing, it fades out and posts pause, sets the play icon and reposts now, then sends a
     * session pause a second later, after the fade has ended. When paused, it fades in and posts
     * play; the notification is reposted by onPlay when the delayed session play arrives.
     */
    public void togglePlayback() {
        try {
            if (mediaPlayer.isPlaying()) {
                if (mediaPlayer != null) {
                    fadeOutAndPause();
                    EventBus.getDefault().post(new Track("volume_booster_pause"));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            MusicPlayerService.this.mediaSession.getController().getTransportControls().pause();
                        }
                    }, 1000);
                    smallNotificationViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_notifi_play);
                    bigNotificationViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_notifi_play);
                    if (Build.VERSION.SDK_INT > 15) {
                        startForeground(500, notification);
                    } else {
                        notificationManager.notify(10000, this.legacyNotificationBuilder.build());
                    }
                }
            } else if (mediaPlayer != null) {
                startFadeInPlayback(false);
                EventBus.getDefault().post(new Track("volume_booster_play"));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MusicPlayerService.this.mediaSession.getController().getTransportControls().play();
                    }
                }, 1000);
                if (smallNotificationViews != null) {
                    smallNotificationViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_notifi_pause);
                }
                if (bigNotificationViews != null) {
                    bigNotificationViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_notifi_pause);
                }
            }
        } catch (Exception e) {
            // After any failure the player is replaced by a new one with only the completion
            // listener and stream type set. It has no data source or effects until
            // setupMediaPlayer or playSong runs.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            e.printStackTrace();
        }
    }

    /**
     * Fades out on a pool thread, then picks the next index on the main thread. Shuffle draws from
     * the whole list, so the same track can repeat. Repeat-once clears its flag and replays the
     * current index. The last index wraps to 0, so with 5 tracks index 4 goes to 0.
     */
    @SuppressLint({"StaticFieldLeak"})
    public void playNextTrack() {
        new AsyncTask<Void, Void, Void>() {

            public Void doInBackground(Void... params) {
                for (float volume = 1.0f; volume > 0.0f; volume -= 0.1f) {
                    MusicPlayerService.mediaPlayer.setVolume(volume, volume);
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            public void onPostExecute(Void result) {

                if (NowPlaying.isShuffling) {
                    NowPlaying.currentIndex = new Random().nextInt(NowPlaying.currentPlaylist.size());
                } else if (NowPlaying.isRepeatOnce) {
                    NowPlaying.isRepeatOnce = false;
                } else if (NowPlaying.currentIndex >= NowPlaying.currentPlaylist.size() - 1) {
                    NowPlaying.currentIndex = 0;
                } else {
                    NowPlaying.currentIndex = NowPlaying.currentIndex + 1;
                }
                try {
                    // The bounds check stops a play attempt when the index is past the end of the
                    // list.
                    if (NowPlaying.currentPlaylist != null && NowPlaying.currentPlaylist.size() > NowPlaying.currentIndex) {
                        MusicPlayerService.this.playSong(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
                        // The fade left the volume near zero, so it is restored right after the
                        // new song is started.
                        MusicPlayerService.mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                } catch (Exception e) {
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }

    /**
     * Uses the same fade and index rules as playNextTrack but moves backwards. An index of 0 or
     * less wraps to the last track, so with 5 tracks index 0 or -1 becomes 4. This version has no
     * bounds check before playSong.
     */
    public void playPreviousTrack() {

        new AsyncTask<Void, Void, Void>() {

            public Void doInBackground(Void... params) {
                for (float volume = 1.0f; volume > 0.0f; volume -= 0.1f) {
                    MusicPlayerService.mediaPlayer.setVolume(volume, volume);
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            public void onPostExecute(Void result) {

                if (NowPlaying.isShuffling) {
                    NowPlaying.currentIndex = new Random().nextInt(NowPlaying.currentPlaylist.size());
                } else if (NowPlaying.isRepeatOnce) {
                    NowPlaying.isRepeatOnce = false;
                } else if (NowPlaying.currentIndex <= 0) {
                    NowPlaying.currentIndex = NowPlaying.currentPlaylist.size() - 1;
                } else {
                    NowPlaying.currentIndex--;
                }
                MusicPlayerService.this.playSong(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
                MusicPlayerService.mediaPlayer.setVolume(1.0f, 1.0f);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }

    /**
     * Cancels the notification with the id used on SDK 15 and lower, then pauses with no fade.
     */
    public void stopAndHideNotification() {
        notificationManager.cancel(10000);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * A duckable loss lowers the volume to 0.3. A transient loss pauses through togglePlayback and
     * remembers that it did. A permanent loss pauses without remembering, so regaining focus does
     * not resume. Every gain restores full volume.
     */
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                this.ducked = true;
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer.isPlaying()) {
                    togglePlayback();
                    this.pausedByFocusLoss = true;
                    return;
                }
                return;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer.isPlaying()) {
                    togglePlayback();
                    return;
                }
                return;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (this.pausedByFocusLoss) {
                    if (!mediaPlayer.isPlaying()) {
                        // Resuming waits one second and goes through togglePlayback, so it fades
                        // in from 0 even though the volume was just set to full.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                MusicPlayerService.this.togglePlayback();
                            }
                        }, 1000);
                        this.pausedByFocusLoss = false;
                    }
                }
                this.ducked = false;
                mediaPlayer.setVolume(1.0f, 1.0f);
                return;
            default:
                return;
        }
    }

    /**
     * Returns null for every intent, in place of the binder the base class would give to media
     * browser clients.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onBufferingUpdate(MediaPlayer player, int percent) {
    }

    /**
     * Advances with the same index rules as playNextTrack but with no fade. Only the playSong call
     * is inside the try; the index choice is not.
     */
    public void onCompletion(MediaPlayer player) {
        if (NowPlaying.isShuffling) {
            NowPlaying.currentIndex = new Random().nextInt(NowPlaying.currentPlaylist.size());
        } else if (NowPlaying.isRepeatOnce) {
            NowPlaying.isRepeatOnce = false;
        } else if (NowPlaying.currentIndex >= NowPlaying.currentPlaylist.size() - 1) {
            NowPlaying.currentIndex = 0;
        } else {
            NowPlaying.currentIndex++;
        }
        try {
            playSong(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getFolderName(),
                    NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle(),
                    NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onCreate() {
        super.onCreate();
        this.swipePrefs = new SwipePrefs();
        // The instance is published before the player exists, so getInstance can return a service
        // whose player is still being set up.
        instance = this;
        setupMediaPlayer();
        initMediaSession();
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (EventBusException e) {
            e.printStackTrace();
        }
        // HEADSET_PLUG is a sticky broadcast, so the last state arrives right away. A plugged
        // state sets headsetConnected. An unplugged state changes nothing, because
        // headsetConnected is already false, so registration does not pause playback.
        registerReceiver(this.headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("volum_booster_close_noti");
        intentFilter.addAction("volume_booster_pre");
        intentFilter.addAction("volume_booster_play");
        // No branch in notificationReceiver handles pause or click_notification, so these two
        // actions are ignored.
        intentFilter.addAction("volume_booster_pause");
        intentFilter.addAction("volume_booster_next");
        intentFilter.addAction("volum_booster_click_notification");
        registerReceiver(this.notificationReceiver, intentFilter);
    }


    /**
     * The effects are released before the player they are attached to. The progress loop,
     * receivers and phone listener are stopped before the player is paused and released.
     */
    public void onDestroy() {
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (EventBusException e) {
            e.printStackTrace();
        }
        if (this.mediaSession != null) {
            this.mediaSession.release();
            this.mediaSession = null;
        }
        if (presetReverb != null) {
            presetReverb.release();
            presetReverb = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        handler.removeCallbacks(this.progressRunnable);
        unregisterReceiver(this.headsetReceiver);
        unregisterReceiver(this.notificationReceiver);
        if (this.telephonyManager != null) {
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (Build.VERSION.SDK_INT > 15) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            stopForeground(true);
        } else {
            stopAndHideNotification();
        }
        mediaPlayer.release();
        notificationManager = null;
        // Resetting the index to -1 means a later next picks index 0 and a later previous picks
        // the last track.
        NowPlaying.currentIndex = -1;
        super.onDestroy();
    }

    /**
     * Returning false makes MediaPlayer call onCompletion after an error, so a failing track
     * advances to the next one.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        return false;
    }

    public boolean onInfo(MediaPlayer player, int what, int extra) {
        return false;
    }

    /**
     * Starts at whatever volume is set; playNextTrack and playPreviousTrack restored full volume
     * just after calling playSong.
     */
    public void onPrepared(MediaPlayer player) {
        mediaPlayer.start();
        EventBus.getDefault().post(new Track("volume_booster_play"));
        startProgressUpdates();
    }

    public void onSeekComplete(MediaPlayer player) {
    }

    /**
     * Each start command removes the previous call listener before adding a new one, so only one
     * listener is active. START_STICKY_COMPATIBILITY asks the system to recreate the service after
     * it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (this.phoneStateListener != null) {
                this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            this.phoneStateListener = new CallStateListener();
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStart(intent, startId);
        return START_STICKY_COMPATIBILITY;
    }


    /**
     * Tracks plug transitions from the state extra. For example, with a headset plugged in, a
     * state 0 broadcast clears headsetConnected, sets headsetState to 0 and pauses playback.
     */
    class HeadsetPlugReceiver extends BroadcastReceiver {
        private boolean headsetConnected = false;

        HeadsetPlugReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                if (this.headsetConnected && intent.getIntExtra("state", 0) == 0) {
                    this.headsetConnected = false;
                    headsetState = 0;
                } else if (!this.headsetConnected && intent.getIntExtra("state", 0) == 1) {
                    this.headsetConnected = true;
                    headsetState = 1;
                }
            }
            if (headsetState == 0) {

                pausePlayback();
            }
        }
    }


    class DelayedPauseRunnable implements Runnable {
        public void run() {
            MusicPlayerService.this.mediaSession.getController().getTransportControls().pause();
        }
    }

    class DelayedPlayRunnable implements Runnable {
        public void run() {
            MusicPlayerService.this.mediaSession.getController().getTransportControls().play();
        }
    }

    /**
     * The player is started on the main thread in onPreExecute, and the volume then ramps from 0
     * in 0.1 steps every 30 ms. The final set pins it at 1.0, because the float sum stops just
     * below 1.0.
     */
    class FadeInTask extends AsyncTask<Void, Void, Void> {
        FadeInTask() {
        }

        public Void doInBackground(Void... params) {
            for (float volume = 0.0f; volume < 1.0f; volume += 0.1f) {
                MusicPlayerService.mediaPlayer.setVolume(volume, volume);
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            MusicPlayerService.mediaPlayer.setVolume(1.0f, 1.0f);
            return null;
        }

        public void onPreExecute() {
            super.onPreExecute();
            MusicPlayerService.mediaPlayer.start();
        }
    }

    class FadeOutPauseTask extends AsyncTask<Void, Void, Void> {


        FadeOutPauseTask() {
        }

        /**
         * Steps the volume down by 0.1 every 30 ms on a pool thread until it is no longer
         * positive.
         */
        public Void doInBackground(Void... params) {
            float volume = 1.0f;

            while (volume > 0.0f) {
                MusicPlayerService.mediaPlayer.setVolume(volume, volume);
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                volume -= 0.1f;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after the ramp, so the pause follows the last volume step.
            MusicPlayerService.mediaPlayer.pause();
        }
    }

    class MetadataTask extends AsyncTask<Void, Void, Void> {
        MetadataTask() {
        }

        public Void doInBackground(Void... params) {
            try {
                // This guard does not catch a negative index such as the -1 left by onDestroy.
                // get(-1) throws, the catch below swallows it and the session keeps its old
                // metadata.
                if (NowPlaying.currentPlaylist != null && NowPlaying.currentPlaylist.size() > NowPlaying.currentIndex) {
                    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                    // The same artwork is loaded once for each of the three image keys.
                    builder.putBitmap("android.media.metadata.DISPLAY_ICON", ArtworkLoader.loadBitmap(MusicPlayerService.this, AlbumArtHelper.getAlbumArtUri(MusicPlayerService.this, Long.valueOf(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getDuration())), null));
                    builder.putBitmap("android.media.metadata.ALBUM_ART", ArtworkLoader.loadBitmap(MusicPlayerService.this, AlbumArtHelper.getAlbumArtUri(MusicPlayerService.this, Long.valueOf(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getDuration())), null));
                    builder.putBitmap("android.media.metadata.ART", ArtworkLoader.loadBitmap(MusicPlayerService.this, AlbumArtHelper.getAlbumArtUri(MusicPlayerService.this, Long.valueOf(NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getDuration())), null));
                    builder.putString("android.media.metadata.TITLE", NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getTitle());
                    builder.putString("android.media.metadata.ARTIST", NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getPath());
                    builder.putString("android.media.metadata.ALBUM", NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getArtist());
                    // Track numbers count from 1: index 2 in a 10-track list gives track 3 of 10.
                    builder.putLong("android.media.metadata.TRACK_NUMBER", (long) (NowPlaying.currentIndex + 1));
                    builder.putLong("android.media.metadata.NUM_TRACKS", (long) NowPlaying.currentPlaylist.size());
                    MusicPlayerService.this.mediaSession.setMetadata(builder.build());
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Posts the formatted position and the progress percent every 100 ms. If reading the position
     * fails, 0 is used, and the loop reposts itself even when both reads fail, until
     * removeCallbacks stops it.
     */
    class ProgressUpdater implements Runnable {
        public void run() {
            long position = 0;
            try {
                position = (long) MusicPlayerService.mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                EventBus.getDefault().post(new Track("volum_booster_update_currentime", DurationUtils.formatDuration(position), DurationUtils.getProgressPercent(position, (long) MusicPlayerService.mediaPlayer.getDuration())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            MusicPlayerService.handler.postDelayed(this, 100);
        }
    }

    /**
     * Ringing or off-hook pauses with a fade only when the player is playing, and sets the call
     * flag. Idle resumes with a fade only if that flag is set. For example, a call that rings
     * during playback pauses it; answering finds the player already paused and changes nothing;
     * hanging up fades back in.
     */
    class CallStateListener extends PhoneStateListener {
        CallStateListener() {
        }

        public void onCallStateChanged(int state, String phoneNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (MusicPlayerService.mediaPlayer != null && MusicPlayerService.this.pausedByCall) {
                        MusicPlayerService.this.pausedByCall = false;
                        MusicPlayerService.this.startFadeInPlayback(false);
                        return;
                    }
                    return;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (MusicPlayerService.mediaPlayer.isPlaying()) {
                        MusicPlayerService.this.fadeOutAndPause();
                        MusicPlayerService.this.pausedByCall = true;
                        return;
                    }
                    return;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (MusicPlayerService.mediaPlayer.isPlaying()) {
                        MusicPlayerService.this.fadeOutAndPause();
                        MusicPlayerService.this.pausedByCall = true;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
