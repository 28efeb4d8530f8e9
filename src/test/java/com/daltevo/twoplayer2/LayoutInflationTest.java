/*
 * Inflates every layout listed in LAYOUTS and checks that each listed id resolves to a view of the
 * listed class. Each row of LAYOUTS starts with a layout id, followed by id/class pairs or by
 * shared Object[] groups such as PLAYER or ROW. The test splices these groups into the check as if
 * their pairs were written out in place. Widget and notification layouts go through RemoteViews,
 * and all other layouts through LayoutInflater. After the table, a few checks cover parent types
 * and fixed widths, and a separate test covers UrlImageView dropping its item.
 */
package com.daltevo.twoplayer2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.daltevo.media.MediaItem;
import com.daltevo.xcontrols.BreadCrumbView;
import com.daltevo.xcontrols.DropdownView;
import com.daltevo.xcontrols.LinearLayoutButton;
import com.daltevo.xcontrols.SafeImageBackground;
import com.daltevo.xcontrols.ScaledRatioFrame;
import com.daltevo.xcontrols.UrlImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each layout a screen, widget or notification inflates holds the views its code looks up, of the types the code casts them to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {
	/**
	 * Short aliases keep the table readable. The check uses isInstance, so subclasses also pass;
	 * with V = View.class a pair only proves that the id exists.
	 */
	static final Class<?> IB = ImageButton.class, TV = TextView.class, V = View.class, UIV = UrlImageView.class;
	/**
	 * Ids shared by the audio, image, video and remote-control player layouts, spliced into each
	 * of those four entries.
	 */
	static final Object[] PLAYER = { R.id.playerControlBar, V, R.id.topPlayerControlBar, V, R.id.trackSeekBar, SeekBar.class,
			R.id.positionTextView, TV, R.id.durationTextView, TV, R.id.playButton, IB, R.id.stopButton, IB,
			R.id.nextButton, IB, R.id.previousButton, IB, R.id.backButton, IB, R.id.outputDeviceSpinner, DeviceSelectSpinner.class };
	/**
	 * The smallest row shape: only a title.
	 */
	static final Object[] ROW = { R.id.titleView, TV };
	/**
	 * Icon, title and subtitle: the shape of the folder, image and device rows.
	 */
	static final Object[] ICON_ROW = { R.id.fileIconView, UIV, R.id.titleView, TV, R.id.subtitleView, TV };
	/**
	 * ICON_ROW plus the now-playing indicator, used by album, track and tile rows.
	 */
	static final Object[] NOW_PLAYING_ROW = { R.id.fileIconView, UIV, R.id.titleView, TV, R.id.subtitleView, TV, R.id.nowPlayingIcon, ImageView.class };
	/**
	 * Shared by the device list item and the device dropdown item.
	 */
	static final Object[] DEVICE = { R.id.deviceTextView, TV, R.id.nameTextView, TV, R.id.deviceImageView, UIV };
	/**
	 * Shared by main, tv_main and ouya_main; the TV and OUYA entries add their own pairs after it.
	 */
	static final Object[] MAIN = { R.id.imageBackground, SafeImageBackground.class, R.id.breadCrumbView, BreadCrumbView.class,
			R.id.listViewPager, FrameLayout.class, R.id.playerControlFragment, FrameLayout.class };
	/**
	 * Shared by both app widget layouts, which the test applies through RemoteViews.
	 */
	static final Object[] WIDGET = { R.id.albumView, ImageView.class, R.id.albumPanel, LinearLayout.class, R.id.albumTitle, TV,
			R.id.albumSubtitle, TV, R.id.albumTextPanel, LinearLayout.class, R.id.playButton, IB, R.id.pauseButton, IB,
			R.id.nextButton, IB, R.id.prevButton, IB, R.id.stopButton, IB, R.id.stopButtonDivider, ImageView.class,
			R.id.prevButtonDivider, ImageView.class };

	/** layout, then id/type pairs; an Object[] in the list adds its pairs. */
	static final Object[][] LAYOUTS = {
		{ R.layout.media_list_view_fragment, R.id.mediaListView, MediaItemListView.class, R.id.mediaGridView, MediaItemVerticalGridView.class,
			R.id.wait_indicator, ProgressBar.class, R.id.emptyListMessage, TV },
		{ R.layout.media_grid_view_fragment, R.id.mediaListView, MediaItemGridView.class, R.id.wait_indicator, ProgressBar.class, R.id.emptyListMessage, TV },
		{ R.layout.album_view_fragment, R.id.mediaListView, MediaItemListView.class, R.id.wait_indicator, ProgressBar.class,
			R.id.titleView, TV, R.id.subtitleView, TV, R.id.albumImageView, UIV, R.id.titleButton, LinearLayoutButton.class },
		{ R.layout.player_control_fragment, R.id.contentButton, LinearLayoutButton.class, R.id.buttonPanel, LinearLayout.class,
			R.id.albumImageView, UIV, R.id.textPanel, V, R.id.previousButton, IB, R.id.stopButton, IB, R.id.nextButton, IB,
			R.id.playButton, IB, R.id.playModeButton, IB, R.id.trackNameView, TV, R.id.albumNameView, TV },
		{ R.layout.audio_player_fragment, PLAYER, R.id.albumView, AudioPlayerSwitcherView.class, R.id.volumePanel, V,
			R.id.remote_control_indicator, V, R.id.playModeButton, IB, R.id.playlistButton, IB, R.id.muteButton, IB, R.id.volumeSeekBar, SeekBar.class },
		{ R.layout.image_player_fragment, PLAYER, R.id.imageFrame, RelativeLayout.class, R.id.imageView1, ImageView.class,
			R.id.imageView2, ImageView.class, R.id.trackSeekBarPanel, LinearLayout.class, R.id.remote_control_indicator, V, R.id.playModeButton, IB },
		{ R.layout.video_player_fragment, PLAYER, R.id.zoomButton, IB, R.id.videoSurface, SurfaceView.class, R.id.videoMask, V,
			R.id.wait_indicator, ProgressBar.class, R.id.remote_control_indicator, V },
		{ R.layout.remote_control_fragment, PLAYER, R.id.layoutFrame, RelativeLayout.class, R.id.previewView, UIV, R.id.titleTextView, TV,
			R.id.playModeButton, IB, R.id.playlistButton, IB, R.id.rewindButton, IB, R.id.ffButton, IB, R.id.muteButton, IB,
			R.id.rewindSpacer, V, R.id.ffSpacer, V, R.id.volumePanel, V, R.id.hypnotoad_waitcursor, V, R.id.volumeSeekBar, SeekBar.class },
		{ R.layout.audio_player_switcher_view, R.id.viewSwitcher, ViewSwitcher.class },
		{ R.layout.current_playlist_activity, R.id.list, MediaItemListView.class, R.id.frame, V, R.id.backButton, IB },
		{ R.layout.sync_log_files_activity, R.id.listView, ListView.class, R.id.imageBackground, SafeImageBackground.class },
		{ R.layout.background_image_activity, R.id.okButton, Button.class, R.id.cancelButton, Button.class, R.id.selectButton, Button.class,
			R.id.defaultButton, Button.class, R.id.tintButton, IB, R.id.transparencySeekBar, SeekBar.class, R.id.vignetteSeekBar, SeekBar.class,
			R.id.scaled_ratio_frame, ScaledRatioFrame.class, R.id.imageView, ImageView.class, R.id.vignetteView, ImageView.class, R.id.imageFrame, V },
		{ R.layout.check_formats_activity, R.id.progressBar, ProgressBar.class, R.id.mp3Checkbox, CheckBox.class, R.id.mp4Checkbox, CheckBox.class,
			R.id.wmaCheckbox, CheckBox.class, R.id.flacCheckbox, CheckBox.class, R.id.oggCheckbox, CheckBox.class },
		{ R.layout.folder_media_list_item, ICON_ROW }, { R.layout.error_media_list_item, ROW }, { R.layout.status_message_media_list_item, ROW },
		{ R.layout.image_media_list_item, ICON_ROW }, { R.layout.album_media_list_item, NOW_PLAYING_ROW },
		{ R.layout.album_track_media_list_item, ROW, R.id.trackNumberView, TV, R.id.nowPlayingIcon, ImageView.class },
		{ R.layout.track_media_list_item, NOW_PLAYING_ROW, R.id.trackNumberView, TV }, { R.layout.device_media_list_item, ICON_ROW },
		{ R.layout.grid_folder_media_list_item, R.id.fileIconView, UIV, R.id.titleView, TV },
		{ R.layout.grid_image_media_list_item, R.id.fileIconView, UIV, R.id.titleView, TV },
		{ R.layout.grid_album_media_list_item, NOW_PLAYING_ROW }, { R.layout.grid_track_media_list_item, NOW_PLAYING_ROW },
		{ R.layout.album_tile_list_item, NOW_PLAYING_ROW },
		{ R.layout.edit_checkbox_list_item_wrapper, R.id.selectCheckbox, CheckBox.class },
		{ R.layout.device_list_item, DEVICE }, { R.layout.device_dropdown_item, DEVICE },
		{ R.layout.device_list_message, R.id.messageTextView, TV }, { R.layout.device_list_dropdown_message, R.id.messageTextView, TV },
		{ R.layout.file_picker_entry, R.id.spacer, V, R.id.expando, CheckBox.class, R.id.selection, IB, R.id.iconView, UIV,
			R.id.textView, TV, R.id.contentPanel, LinearLayout.class },
		{ R.layout.file_system_list_item, R.id.fileIconView, UIV, R.id.titleView, TV },
		{ R.layout.combobox, R.id.comboDropdownButton, IB, R.id.comboboxEdit, EditText.class },
		{ R.layout.actionbar_indeterminate_progress },
		{ R.layout.actionbar_compat, R.id.actionbar_compat_title, TV, R.id.actionbar_compat_item_refresh, V,
			R.id.actionbar_compat_item_refresh_progress, V, R.id.actionbar_compat_main_panel, V, R.id.actionbar_compat_mode_panel, V },
		{ R.layout.playlist_prompt_dialog, R.id.playlistName, DropdownView.class, R.id.dlgFrame, V },
		{ R.layout.menu_list_item, R.id.title, TV },
		{ R.layout.activity_download_results, R.id.resultText, TV, R.id.summaryText, TV },
		{ R.layout.activity_image_picker, R.id.imageGridView, GridView.class, R.id.emptyView, TV },
		{ R.layout.main, MAIN },
		{ R.layout.tv_main, MAIN, R.id.tv_menu_button, IB, R.id.tv_control_bar, LinearLayout.class },
		{ R.layout.ouya_main, MAIN, R.id.ouyaTogglePauseButton, IB, R.id.ouyaPauseLabel, TV, R.id.ouyaPlayLabel, TV, R.id.ouyaPositionTextView, TV },
		{ R.layout.twoplayer_appwidget, WIDGET }, { R.layout.twoplayer_keyguard_appwidget, WIDGET },
		{ R.layout.player_notification, R.id.imageView, ImageView.class, R.id.titleView, TV, R.id.subtitleView, TV,
			R.id.stopButton, IB, R.id.playButton, IB, R.id.pauseButton, IB, R.id.nextButton, IB },
	};

	/**
	 * A single pass over LAYOUTS: the first assertion to fail names the layout and view id, for
	 * example "main/breadCrumbView".
	 */
	@Test
	public void everyScreenLayoutHoldsTheViewsItsCodeLooksUp() {
		// Layouts resolve their theme attributes against the device-default theme.
		ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_DeviceDefault);
		LayoutInflater inflater = LayoutInflater.from(context);
		for (Object[] entry : LAYOUTS) {
			// entry[0] is always the layout. An entry with nothing after it, such as
			// actionbar_indeterminate_progress, is only checked to inflate without error.
			int id = (Integer) entry[0];
			// The entry name of the layout is only used to build readable failure messages.
			String layout = context.getResources().getResourceEntryName(id);
			// Widgets and the notification go through RemoteViews, which refuses views it cannot host.
			boolean remote = id == R.layout.twoplayer_appwidget || id == R.layout.twoplayer_keyguard_appwidget || id == R.layout.player_notification;
			// Both branches inflate against a FrameLayout parent. With attachToRoot false the
			// inflated root is returned alone, not the FrameLayout.
			View root = remote ? new RemoteViews(context.getPackageName(), id).apply(context, new FrameLayout(context))
					: inflater.inflate(id, new FrameLayout(context), false);
			for (int i = 1; i < entry.length; i++) {
				// If an element is an Object[], it is a whole group; otherwise it is an id whose
				// class follows it, and ++i consumes that class. For { tv_main, MAIN,
				// tv_menu_button, IB, ... }: i=1 takes MAIN, i=2 takes the menu button with i
				// moving to 3, and the next pass starts at 4. A group must stand where an id
				// would, or the pairs fall out of step.
				Object[] pairs = entry[i] instanceof Object[] ? (Object[]) entry[i] : new Object[] { entry[i], entry[++i] };
				// Within a group, pairs sit at even offsets: the id at j and its class at j+1.
				for (int j = 0; j < pairs.length; j += 2) {
					View v = root.findViewById((Integer) pairs[j]);
					String what = layout + "/" + context.getResources().getResourceEntryName((Integer) pairs[j]);
					// The null check comes first, because the next line calls v.getClass().
					assertNotNull(what, v);
					assertTrue(what + " is " + v.getClass().getName(), ((Class<?>) pairs[j + 1]).isInstance(v));
				}
			}
		}
		// Code reads these from the layout: the root type, the parents it gives new LayoutParams, fixed widths.
		assertTrue(inflater.inflate(R.layout.audio_player_fragment, null) instanceof RelativeLayout);
		assertTrue(inflater.inflate(R.layout.edit_checkbox_list_item_wrapper, null) instanceof LinearLayout);
		// Inflated with no parent, the root gets no LayoutParams, but children still get params
		// from their XML parents. So videoSurface's params being RelativeLayout.LayoutParams
		// proves that its parent is a RelativeLayout.
		View video = inflater.inflate(R.layout.video_player_fragment, null);
		assertTrue(video.findViewById(R.id.videoSurface).getLayoutParams() instanceof RelativeLayout.LayoutParams);
		View remoteControl = inflater.inflate(R.layout.remote_control_fragment, null);
		assertTrue(remoteControl.findViewById(R.id.previewView).getParent() instanceof LinearLayout);
		// Here a parent is passed, so the layout width is turned into LayoutParams. A width above
		// 0 means a fixed size, not MATCH_PARENT (-1) or WRAP_CONTENT (-2).
		View control = inflater.inflate(R.layout.player_control_fragment, new FrameLayout(context), false);
		assertTrue(control.findViewById(R.id.stopButton).getLayoutParams().width > 0);
		View picker = inflater.inflate(R.layout.file_picker_entry, new FrameLayout(context), false);
		// The same fixed-width check as for the stop button, here for the picker row's icon.
		assertTrue(picker.findViewById(R.id.iconView).getLayoutParams().width > 0);
		// The spacer must sit directly in a LinearLayout, not just somewhere in the picker row.
		assertTrue(picker.findViewById(R.id.spacer).getParent() instanceof LinearLayout);
	}

	/** A list row reused for an item without art lets go of the icon of the item it showed before. */
	@Test
	public void reusedRowIconTakesNoItem() {
		// The view is built directly, so an application context without a theme is enough.
		UrlImageView icon = new UrlImageView(RuntimeEnvironment.getApplication());
		// An item carrying an art URL stands for the row's previous content.
		icon.setMediaItem(new MediaItem("uuid:server", "Song", "http://127.0.0.1/art.jpg", "7", "object.item.audioItem.musicTrack"));
		// Setting null is what reuse for an item without art does; the getter must then return
		// null, not the earlier item.
		icon.setMediaItem(null);
		assertNull(icon.getMediaItem());
	}
}
