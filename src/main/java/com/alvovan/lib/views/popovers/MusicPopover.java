/*
 * Shows a popover that lists background music tracks, lets the user mark one track as selected,
 * and lets them preview tracks with a play icon. showPopover builds the popover and wires an
 * adapter over the caller's MusicFile list. It then scrolls to the first selected track and
 * creates the static player. The adapter and every cell wrapper change the selected and playing
 * flags on those same MusicFile objects and redraw with notifyDataSetChanged. On dismiss the
 * player is finished and set to null, so later play taps do nothing.
 */
package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.audio.DefaultAudioPlayer;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.repository.model.BackgroundMusic;
import com.alvovan.lib.utils.Utils;

import java.util.List;

public class MusicPopover {
	

	/**
	 * Static so the nested static cell wrappers can reach it; it is null before showPopover
	 * creates it and after the popover is dismissed.
	 */
	public static AudioPlayer player;
	
	public static PopoverView showPopover(final GameCreatorActivity context, ViewGroup view, View fromView, final List<BackgroundMusic.MusicFile> music){
		final PopoverView popoverView = new PopoverView(context, R.layout.choose_music_popover_layout);
		// The content area is 350 by 250 dp, converted to pixels for the device density.
		Point size = new Point(
				(int)Utils.convertDpToPixel(350, context),
				(int)Utils.convertDpToPixel(250, context));
		
		popoverView.setContentSizeForViewInPopover(size);
		
		Rect fromViewRect = PopoverView.getFrameForView(fromView, -1, -1);
		popoverView.showPopoverFromRectInViewGroup(view, fromViewRect, 
		  15, true, -1, -1);
		popoverView.setDissmissOnTouch(true);
		
		View doneView = popoverView.findViewById(R.id.done_text_view);
		doneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popoverView.dissmissPopover(true);
			}
		});
		
		popoverView.setDelegate(new PopoverView.PopoverViewDelegate() {
			@Override
			public void popoverViewWillShow(PopoverView view) {
				
			}
			
			@Override
			public void popoverViewWillDismiss(PopoverView view) {
				
			}
			
			@Override
			public void popoverViewDidShow(PopoverView view) {
				
			}
			
			@Override
			public void popoverViewDidDismiss(PopoverView view) {
				// Releasing and nulling the player here makes any later cell click skip playback,
				// because each click checks for null first.
				if(player != null){
					player.finilize();
					player = null;
				}
			}
		});
		
		ListView listView = (ListView) popoverView.findViewById(R.id.music_list_view);
		final MusicListAdapter musicListAdapter = new MusicListAdapter(context, R.layout.music_list_view_cell, music);
		listView.setAdapter(musicListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Any preview is paused, then resetAudioPlaying clears the selected and playing
				// flags on every file, so the tapped file ends up as the only selected one.
				if(player != null){
					player.pause();
				}
				musicListAdapter.resetAudioPlaying();
				BackgroundMusic.MusicFile musicFile = music.get(position);
				musicFile.setSelected(true);
				musicListAdapter.notifyDataSetChanged();
			}
		});
		
		// The loop stops at the first selected file, so if several are flagged, the list scrolls
		// to the earliest.
		for (BackgroundMusic.MusicFile musicFile : music) {
			if(musicFile.isSelected()){
				int index = music.indexOf(musicFile);
				listView.setSelection(index);
				break;
			}
		}
		
		// When playback ends or fails, every playing flag is cleared, so each row's icon goes back
		// to play.
		player = DefaultAudioPlayer.create(new AudioPlayer.AudioUtilsListener() {
			@Override
			public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
				musicListAdapter.stopAudioPlaying();
			}
			
			@Override
			public void onMediaPlayerError(AudioPlayer audioPlayer, Exception e) {
				musicListAdapter.stopAudioPlaying();
				e.printStackTrace();
			}
		});
		
		return popoverView;
	}

	private static class MusicListAdapter extends ArrayAdapter<BackgroundMusic.MusicFile> {

		List<BackgroundMusic.MusicFile> music;
		private GameCreatorActivity mGameCreatorActivity;
		private String mDefaultMusicTitle;

		public MusicListAdapter(GameCreatorActivity context, int resource, List<BackgroundMusic.MusicFile> music) {
			// The list is not passed to super; loadMusics adds each file, and the music field is
			// kept for the flag sweeps over the same objects.
			super(context, resource);
			this.music = music;
			mGameCreatorActivity = context;
			if (mGameCreatorActivity.isQuizModeEnabled()) {
				mDefaultMusicTitle = "Cuckoo to You";
			} else {
				mDefaultMusicTitle = "No Music";
			}
			loadMusics(music);
		}

		// Selects the default track only when no other track is already selected
		private void loadMusics(List<BackgroundMusic.MusicFile> music) {
			// Example: for [No Music, Track A (selected)], noDefaultMusicSelected is false, so No
			// Music is deselected. If nothing is selected, No Music becomes selected. Titles are
			// compared with equals, so getTitle must not return null.
			for (BackgroundMusic.MusicFile musicFile : music) {
				if (noDefaultMusicSelected()) {
					if (musicFile.getTitle().equals(mDefaultMusicTitle)) {
						musicFile.setSelected(true);
					}
				} else {
					if (musicFile.getTitle().equals(mDefaultMusicTitle)) {
						musicFile.setSelected(false);
					}
				}
				add(musicFile);
			}

		}

		/**
		 * Only tracks other than the default count here, so an empty list or one where only the
		 * default is selected returns true.
		 */
		private boolean noDefaultMusicSelected() {
			for (BackgroundMusic.MusicFile musicFile : music) {
				if (!musicFile.getTitle().equals(mDefaultMusicTitle) && musicFile.isSelected()) {
					return false;
				}
			}

			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MusicCellWrapper wrapper;
			View view = null;
			// If parent is null, no view is built and null is returned.
			if(parent != null){
				// A recycled row keeps its wrapper in its tag. updateWithMusicFile rebinds the
				// file, so the play listener always acts on the row's current track.
				if(convertView == null){
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.music_list_view_cell, null);
					wrapper = new MusicCellWrapper(convertView, this);
					convertView.setTag(wrapper);
				}else{
					wrapper = (MusicCellWrapper)convertView.getTag();
				}
				wrapper.updateWithMusicFile(getItem(position));
				view = convertView;
			}

			return view;
		}
		
		/**
		 * Only the playing flags are cleared; the selection is kept.
		 */
		public void stopAudioPlaying(){
			for (BackgroundMusic.MusicFile musicFile : music) {
				musicFile.setPlaying(false);
			}
			notifyDataSetChanged();
		}
		
		public void resetAudioPlaying(){
			for (BackgroundMusic.MusicFile musicFile : music) {
				musicFile.setSelected(false);
				musicFile.setPlaying(false);
			}
			notifyDataSetChanged();
		}
	}

	private static class MusicCellWrapper {

		TextView textView;
		ImageView playImageView;
		BackgroundMusic.MusicFile file;

		MusicCellWrapper(View view, final MusicListAdapter adapter) {
			playImageView = (ImageView) view.findViewById(R.id.music_play_image);
			textView = (TextView) view.findViewById(R.id.music_title_text_view);
			
			playImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping a playing row pauses it. Otherwise all rows are stopped first and
					// this file is started; its playing flag is set from the result, so a failed
					// start still shows the play icon.
					boolean result = false;
					if(player != null){
						if(file.isPlaying()){
							player.pause();
							file.setPlaying(false);
						}else{
							adapter.stopAudioPlaying();
							result = MediaLibrary.playBackgroundMusic(player, file.getPath(), view.getContext());
							file.setPlaying(result);
						}
						adapter.notifyDataSetChanged();
					}					
				}
			});
			
		}

		public void updateWithMusicFile(BackgroundMusic.MusicFile musicFile) {
			this.file = musicFile;
			textView.setText(musicFile.getTitle());
			// The add_music drawable appears left of the title only for the selected track; 0
			// removes the drawable from a recycled row.
			textView.setCompoundDrawablesWithIntrinsicBounds(musicFile.isSelected() ? R.drawable.add_music :0, 0, 0, 0);
			playImageView.setImageResource(musicFile.isPlaying() ? R.drawable.stop_small : R.drawable.play_small);
		}
	}
}
