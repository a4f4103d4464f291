/*
 * Shows the current song's album art inside a circular bar visualizer tied to the player's audio
 * session, with one button for the playlist dialog and one for a bottom-sheet song menu.
 * onCreateView inflates the layout and calls initViews, which wires the visualizer, art and
 * buttons only when MusicPlayerService has a player. The song always comes from NowPlaying's
 * static currentPlaylist and currentIndex, read again at each click and event. The fragment
 * listens on EventBus from onStart until onDestroy, where it also releases the visualizer.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.Type;
import java.util.ArrayList;

import media.mixer.aap.mp3musicdownloader.R;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BaseBottomDialog;
import media.mixer.aap.mp3musicdownloader.MP3_Music.dialog.BottomDialogBuilder;
import media.mixer.aap.mp3musicdownloader.MP3_Music.model.Song;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.NowPlaying;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SongDialogs;
import media.mixer.aap.mp3musicdownloader.MP3_Music.player.Track;
import media.mixer.aap.mp3musicdownloader.MP3_Music.service.MusicPlayerService;
import media.mixer.aap.mp3musicdownloader.MP3_Music.view.CircleImageView;
import media.mixer.aap.mp3musicdownloader.MP3_Music.visualizer.CircleBarVisualizer;

public class VisualizerFragment extends Fragment {
	private CircleBarVisualizer visualizer;
	private CircleImageView albumArtView;
	private MusicPlayerService playerService;
	private View rootView;
	ArrayList<Song> songs = new ArrayList<>();
	Gson gson = new Gson();
	/**
	 * The anonymous TypeToken subclass keeps the generic ArrayList<Song> type at run time, which
	 * Gson needs to build a typed list.
	 */
	Type songListType = new TypeToken<ArrayList<Song>>() {
	}.getType();

	private RelativeLayout circleLayout;
	private ImageView createPlaylistButton, menuButton;
	private void initViews() {
		// On API 23 and later, opens the system screen for granting write-settings access whenever
		// that access is missing, and does so again on every view creation until it is granted.
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.System.canWrite(getActivity())) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				startActivity(intent);
			}
		}

		circleLayout = (RelativeLayout) rootView.findViewById(R.id.circle_layout);
		createPlaylistButton = (ImageView) rootView.findViewById(R.id.create_playlist);
		menuButton = (ImageView) rootView.findViewById(R.id.menu_image);
		// The listener runs after a layout pass, by which time albumArtView has been assigned
		// below. It sizes the art to the layout divided by 1.58, so a 316 x 316 px circle gives
		// 200 x 200 px art, and then removes itself so the sizing happens once.
		circleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				albumArtView.getLayoutParams().width = (int)(circleLayout.getWidth() / 1.58);
				albumArtView.getLayoutParams().height = (int)(circleLayout.getHeight() / 1.58);
				circleLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		visualizer = (CircleBarVisualizer) rootView.findViewById(R.id.circle_visualizer);
		visualizer.setColor(ContextCompat.getColor(getActivity(), R.color.below_text_color));
		albumArtView = (CircleImageView) rootView.findViewById(R.id.circle_imageview);

		playerService = MusicPlayerService.getInstance();
		try {
			// Everything below needs a live player: with none, the visualizer gets no audio
			// session and both buttons stay without listeners.
			if (playerService.getMediaPlayer() != null) {
				visualizer.setPlayer(MusicPlayerService.mediaPlayer.getAudioSessionId());

				// getDuration() carries the album id, which is appended to the album-art content
				// URI; disk_player shows while Glide loads. If currentPlaylist is empty or
				// currentIndex is out of range, get() throws and the catch below ends setup with
				// nothing logged.
				long albumId = NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getDuration();

				Glide.with(getActivity())
				.load("content://media/external/audio/albumart/" + albumId)
				.apply(new RequestOptions().placeholder(R.drawable.disk_player))
				.into(albumArtView);

				createPlaylistButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SongDialogs.showPlaylistDialog(getActivity(), getFragmentManager(), NowPlaying.currentPlaylist.get(NowPlaying.currentIndex), 0);
					}
				});
				menuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each tap builds a new bottom sheet and keeps it in menuDialog, which
						// every listener set in bindMenu dismisses.
						menuDialog = BottomDialogBuilder.create(getFragmentManager())
								.setViewListener(new BottomDialogBuilder.DialogViewListener() {
									@Override
									public void bindView(View view) {
										// Passes the index current at bind time; bindMenu's
										// listeners look the song up again only when tapped.
										bindMenu(NowPlaying.currentIndex, view);
									}
								})
								.setLayoutRes(R.layout.dialog_all_song_fragment).setDimAmount(0.5f).setTag("BottomDialog").show();
					}
				});
			}
			
		} catch (Exception e) {
			
		}
	}
	private TextView addToPlaylistButton, ringtoneButton, deleteButton, detailButton, shareButton;
	private BaseBottomDialog menuDialog;
	/**
	 * Every row first dismisses menuDialog, then reads currentPlaylist.get(position) at tap time,
	 * so a playlist changed since binding is read as it is then. The add-to-playlist row is
	 * hidden, leaving that dialog to createPlaylistButton, which opens it with the same arguments.
	 */
	private void bindMenu(int position, View v) {
		addToPlaylistButton = (TextView) v.findViewById(R.id.add_to_playlist);
		ringtoneButton = (TextView) v.findViewById(R.id.set_as_ringtone);
		deleteButton = (TextView) v.findViewById(R.id.delete_song_file);
		detailButton = (TextView) v.findViewById(R.id.song_detail);
		shareButton = (TextView) v.findViewById(R.id.share);
		addToPlaylistButton.setVisibility(View.GONE);

		addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuDialog.dismiss();
				SongDialogs.showPlaylistDialog(getActivity(), getFragmentManager(), NowPlaying.currentPlaylist.get(position), 0);
			}
		});
		ringtoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuDialog.dismiss();
				SongDialogs.setAsRingtone(getActivity(), NowPlaying.currentPlaylist.get(position));
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuDialog.dismiss();
			}
		});
		detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuDialog.dismiss();
				SongDialogs.showSongDetails(getActivity(), NowPlaying.currentPlaylist.get(position));
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuDialog.dismiss();
				SongDialogs.shareAudio(getActivity(), NowPlaying.currentPlaylist.get(position).getFolderName());
			}
		});
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_visualizer, container, false);
		initViews();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// register(this) only runs while isRegistered(this) is false, so repeated calls to onStart()
		// don't repeat it.
		try {
			if (!EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().register(this);
		} catch (EventBusException e) {
			e.printStackTrace();
		}
	}

	// A new song reloads the album art.
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Track track) {
		// ThreadMode.MAIN delivers this on the UI thread, as Glide's into() needs. Only Track
		// events whose label equals this exact string reload the art, building the URI as
		// initViews does.
		if (track.label.equals("volum_booster_update_song_info")) {
			Glide.with(getActivity())
			.load("content://media/external/audio/albumart/" + NowPlaying.currentPlaylist.get(NowPlaying.currentIndex).getDuration())
			.apply(new RequestOptions().placeholder(R.drawable.disk_player))
			.into(albumArtView);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// This mirrors the guard in onStart(): unregister(this) only runs while isRegistered(this) holds.
			if (EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().unregister(this);
		} catch (EventBusException e) {
			e.printStackTrace();
		}
		try {
			// A failure in release() is only logged; unregistering above has already run.
			visualizer.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
