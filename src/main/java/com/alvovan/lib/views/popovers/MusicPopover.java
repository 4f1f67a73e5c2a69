/*
 * Shows a popover that lists background music files, lets the user mark one as selected and lets
 * them preview tracks. showPopover builds and places the popover, binds the caller's list to an
 * adapter, and creates a static AudioPlayer that every row's play button shares. Row taps and
 * play-button taps change the selected and playing flags on the MusicFile objects, then refresh
 * the list so each cell redraws its icons. On dismissal the player is finalized and nulled, so
 * play taps made after that do nothing.
 */
package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.gamecreator.CreatorActivityPrototype;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.audio.DefaultAudioPlayer;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.repository.model.BackgroundMusic;
import com.alvovan.lib.utils.AppUtils;

import java.util.List;

public class MusicPopover {
    /**
     * Shared by every cell. It is null before showPopover creates it and after dismissal; cell
     * play taps check for null and return early.
     */
    public static AudioPlayer player;

    public static PopoverView showPopover(BaseActivity activity, ViewGroup rootView, View fromView,
            final List<BackgroundMusic.MusicFile> music) {
        final PopoverView popOver = new PopoverView(activity, R.layout.choose_music_popover_layout);
        // Content area is 350 by 250 dp, converted to pixels for the current screen density.
        popOver.setContentSizeForViewInPopover(new Point((int) AppUtils.convertDpToPixel(350, activity.getResources()),
                (int) AppUtils.convertDpToPixel(250, activity.getResources())));
        popOver.showPopoverFromRectInViewGroup(rootView,
                PopoverView.getFrameForView(fromView, -1, -1),
                15, true, -1, -1);
        popOver.setDissmissOnTouch(true);
        popOver.findViewById(R.id.done_text_view).setOnClickListener(
                v -> popOver.dissmissPopover(true)
        );
        popOver.setDelegate(new PopoverView.PopoverViewDelegate() {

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
                // Finalizing and then nulling releases the player once; the null check skips the
                // release when the player is already gone.
                if (player == null) return;
                player.finilize();
                player = null;
            }
        });
        ListView musicTable = (ListView) popOver.findViewById(R.id.music_list_view);
        // The activity must be a CreatorActivityPrototype, because the adapter asks it whether
        // quiz mode is on; any other activity makes this cast throw ClassCastException.
        final MusicListAdapter adapter = new MusicListAdapter((CreatorActivityPrototype)activity, R.layout.music_list_view_cell, music);
        musicTable.setAdapter(adapter);
        // Pauses any preview, then clears the selected and playing flags on every file. It then
        // marks only the tapped file as selected, so exactly one file is selected after the tap.
        musicTable.setOnItemClickListener((parent, view, position, id) -> {
            if(player != null) {
                player.pause();
            }
            adapter.resetAudioPlaying();
            music.get(position).setSelected(true);
            adapter.notifyDataSetChanged();
        });
        // Scrolls the list to the first file that is already selected, if there is one.
        for (BackgroundMusic.MusicFile musicFile : music) {
            if(musicFile.isSelected()) {
                musicTable.setSelection(music.indexOf(musicFile));
                break;
            }
        }
        // Both callbacks clear every playing flag, so a track that ends or fails switches its cell
        // back to the play icon.
        player = DefaultAudioPlayer.create(new AudioPlayer.AudioUtilsListener() {
            @Override
            public void onMediaPlayerFinishPaying(AudioPlayer player) {
                adapter.stopAudioPlaying();
            }

            @Override
            public void onMediaPlayerError(AudioPlayer player, Exception e) {
                adapter.stopAudioPlaying();
                e.printStackTrace();
            }
        });
        return popOver;
    }

    /**
     * Holds the views of one recycled row. The file field is rebound in updateWithMusicFile, so
     * the click handler acts on whichever file the row currently shows.
     */
    private static class MusicCellWrapper {

        BackgroundMusic.MusicFile file;
        ImageView playImageView;
        TextView textView;
        

        MusicCellWrapper(final View row, final MusicListAdapter adapter) {
            playImageView = (ImageView) row.findViewById(R.id.music_play_image);
            textView = (TextView) row.findViewById(R.id.music_title_text_view);
            playImageView.setOnClickListener(view -> {
                if (player == null) {
                    return;
                }
                if (file.isPlaying()) {
                    player.pause();
                    file.setPlaying(false);
                } else {
                    adapter.stopAudioPlaying();
                    file.setPlaying(MediaLibrary.playBackgroundMusic(player, file.getPath(), view.getContext()));
                }
                adapter.notifyDataSetChanged();
            });
        }

        public void updateWithMusicFile(BackgroundMusic.MusicFile file) {
            this.file = file;
            textView.setText(file.getTitle());
            // A resource id of 0 removes the left drawable.
            int leftDrawable = file.isSelected() ? R.drawable.add_music : 0;
            textView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, 0, 0);
            int imageResource = file.isPlaying() ? R.drawable.stop_small : R.drawable.play_small;
            playImageView.setImageResource(imageResource);
        }
    }

    private static class MusicListAdapter extends ArrayAdapter<BackgroundMusic.MusicFile> {

        List<BackgroundMusic.MusicFile> music;
        private CreatorActivityPrototype mGameCreatorActivity;
        private String mDefaultMusicTitle;

        public MusicListAdapter(CreatorActivityPrototype gameCreatorActivity, int textViewResourceId, List<BackgroundMusic.MusicFile> music) {
            super(gameCreatorActivity, textViewResourceId);
            this.music = music;

            mGameCreatorActivity = gameCreatorActivity;
            // The quiz-mode title is used as the fallback entry when no other file is selected.
            if (mGameCreatorActivity.isQuizModeEnabled()) {
                mDefaultMusicTitle = "Cuckoo to You";
            } else {
                mDefaultMusicTitle = "No Music";
            }
            loadMusics(music);
        }

        /**
         * Example in normal mode: given [No Music, A(selected)], A is selected, so No Music is
         * deselected. Given [No Music, A] with nothing selected, No Music is selected. The check
         * skips the default entry, so only the default entry's flag is ever changed here.
         */
        private void loadMusics(List<BackgroundMusic.MusicFile> musicFiles) {
            for (BackgroundMusic.MusicFile musicFile : musicFiles) {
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

        private boolean noDefaultMusicSelected() {
            for (BackgroundMusic.MusicFile musicFile : music) {
                if (!musicFile.getTitle().equals(mDefaultMusicTitle)) {
                    if (musicFile.isSelected()) return false;
                }
            }
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null parent makes this method return null, with no row built.
            if(parent == null) {
                return null;
            }
            MusicCellWrapper wrapper;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.music_list_view_cell, null);
                wrapper = new MusicCellWrapper(convertView, MusicListAdapter.this);
                convertView.setTag(wrapper);
            } else {
                // Recycled rows reuse the wrapper stored in the tag, so listeners are attached
                // only once per inflated view.
                wrapper = (MusicCellWrapper) convertView.getTag();
            }
            wrapper.updateWithMusicFile(getItem(position));
            return convertView;
        }
        /**
         * Clears the playing flags but keeps the selection as it is.
         */
        public void stopAudioPlaying() {
            for (BackgroundMusic.MusicFile musicFile : music) {
                musicFile.setPlaying(false);
            }
            notifyDataSetChanged();
        }
        /**
         * Clears both the selected and playing flags, ready for a new choice.
         */
        public void resetAudioPlaying() {
            for (BackgroundMusic.MusicFile musicFile : music) {
                musicFile.setSelected(false);
                musicFile.setPlaying(false);
            }
            notifyDataSetChanged();
        }
    }
}
