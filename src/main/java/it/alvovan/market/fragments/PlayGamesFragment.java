/*
 * Shows the downloaded games in a grid and lets the user switch between play, edit and share
 * modes, each switch re-reading the repository and redrawing the grid while keeping the scroll
 * position. The fragment observes the Repository singleton from onCreate to onDestroy, and its
 * update callback redraws only when the number of downloaded games differs from the last number
 * seen, scrolling back to the top. Between onAttach and onDetach it is registered on the default
 * EventBus to open the upload dialog for saved games, and on a local "network_changed" broadcast
 * to resync the play-forever switch with PlayForeverManager. The host activity must implement
 * PlayGameListener, which receives play requests, tab changes and forever-mode changes.
 */
package it.alvovan.market.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.dialogs.RateUsDialog;
import com.alvovan.lib.enums.GamesState;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.listeners.GameCreatorListener;
import com.alvovan.lib.listeners.ManageGamesListener;
import com.alvovan.lib.listeners.PlayGameListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.purchase.events.ShowSaveGamePopupEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.listeners.GamesGridItem;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.AnimatorUtils;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.PublishOptionsManager;
import com.alvovan.lib.views.gamegrid.GridViewType;
import com.alvovan.lib.views.gamegrid.LibraryAlbumView;

import de.greenrobot.event.EventBus;

import it.alvovan.market.R;
import it.alvovan.market.AlvoVanPlayer;
import it.alvovan.market.activities.MarketArtistActivity;
import it.alvovan.market.adapters.MarketGamesGridAdapter;
import it.alvovan.market.enums.TabType;
import it.alvovan.market.others.NewBookCaseView;
import it.alvovan.market.popups.MarketQuestionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlayGamesFragment extends MarketCompatFragment implements
        Observer,
        ManageGamesListener,
        GameCreatorListener {

    /**
     * Created in onCreateView; its view type at position 0 is the only test used to tell an empty
     * library (EMPTY_SCREEN) from a populated one.
     */
    private MarketGamesGridAdapter mGridAdapter;

    private ImageView actionEditGame;

    private ImageView actionShareGame;

    /**
     * Current grid mode, read by the adapter through getGamesState; only showEditOption and
     * showShareOption change it.
     */
    private GamesState mGamesState = GamesState.PLAY;

    /**
     * Mode that was left by the last toggle; a toggle out of any mode into EDIT or SHARE records
     * PLAY here, even when leaving SHARE for EDIT.
     */
    private GamesState mPrevGamesState = GamesState.PLAY;

    /**
     * Number of games shown by the last build or redraw; update() skips redrawing when the new
     * count equals it, so a change that keeps the count (one game removed and one added) does not
     * refresh the grid.
     */
    private Integer mGameCount = 0;

    private EventBus mEventBus;

    /**
     * Registered for the "network_changed" action in onActivityCreated and unregistered in
     * onDetach; on each broadcast it re-reads the forever-mode state into mSwitcher.
     */
    private PlayForeverStateChangeReceiver mNetworkChangeReceiver;
    private SwitchCompat mSwitcher;

    private static final String TAG = PlayGamesFragment.class.getSimpleName();

    private PlayGameListener mPlayGameListener;
    private NewBookCaseView mGridView;

    /**
     * Assigned in setupAdapterListeners during onCreateView and passed to the adapter, which calls
     * it with the path of the game to delete.
     */
    protected LibraryAlbumView.ShowQuestionDialogListener mQuestionDialogListener;

    public PlayGamesFragment(){}

    public static PlayGamesFragment newInstance() {
        PlayGamesFragment fragment = new PlayGamesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Acquires and registers only when mEventBus is null, so repeated calls register at most once;
     * releaseEventBus resets the field so the next attach registers again.
     */
    private void registerEventBus() {
        if (mEventBus == null) {
            mEventBus = EventBus.getDefault();
            if (!mEventBus.isRegistered(this)) {
                mEventBus.register(this);
            }
        }
    }

    private EventBus getEventBus() {
        registerEventBus();
        return mEventBus;
    }

    private void releaseEventBus() {
        if (mEventBus != null) {
            if (mEventBus.isRegistered(this)) {
                mEventBus.unregister(this);
            }
            mEventBus = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRepository();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removes a rate dialog left over from an earlier run, found by the same tag askForRating
        // shows it with; dismissAllowingStateLoss avoids failing after state is saved.
        RateUsDialog dialog = (RateUsDialog)getActivity().getFragmentManager().findFragmentByTag("RateUsDialog");
        if(dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Receives every event posted to the default bus on the main thread and acts only on
     * ShowSaveGamePopupEvent, opening the upload dialog only for a game whose metaInfo.storePk is
     * null.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(Object event) {

        if (event instanceof ShowSaveGamePopupEvent) {
            String gameToSavePath = ((ShowSaveGamePopupEvent) event).getGameToSavePath();
            if (gameToSavePath != null) {
                Repository repo = Repository.getInstance();
                final Game savedGame = repo.getDownloadedItem(gameToSavePath);
                if (savedGame.metaInfo.storePk == null) {
                    if (savedGame.isLoaded()) {
                        showUploadGameDialog(savedGame);
                    } else {
                        // The save's new game may still be loading its album: a one-shot observer
                        // opens the dialog once it is loaded.
                        savedGame.addObserver(new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                if (savedGame.isLoaded()) {
                                    savedGame.deleteObserver(this);
                                    showUploadGameDialog(savedGame);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A failure while checking or scheduling the rating prompt is logged rather than stopping
        // resume.
        try {
            askForRating();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // The forever mode may change while the fragment is paused, so the switch is resynced from
        // PlayForeverManager on every resume.
        if (mSwitcher != null) {
            boolean switchState = PlayForeverManager.getInstance().isPlayForeverModeEnabled();
            mSwitcher.setChecked(switchState);
        }
    }

    /**
     * Prompts once there are at least 7 downloaded games (6 prompts nothing), the app is not
     * marked as rated and the prompt was never shown; the dialog appears 2000 ms later. The shown
     * flag is set only after show succeeds, so if the activity is gone or show throws
     * IllegalStateException, the next resume tries again.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public void askForRating() {
        if (Repository.getInstance().getDownloadedItems().size() >= 7) {
            final SettingsWrapper settings = Repository.getInstance().getSettingsWrapper();
            if (!SharedPrefManager.getInstance().getBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue()) && !settings.isRateUsWasShown()) {
                new Handler().postDelayed(() -> {
                    try {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            new RateUsDialog().show(activity.getFragmentManager(), "RateUsDialog");
                            settings.setIsRateUsWasShown(true);
                        }
                    } catch (IllegalStateException ignored) {}
                }, 2000);
            }
        }
    }

    /**
     * Read from resources and used as the GridLayoutManager span count, so it can differ by
     * configuration.
     */
    protected int getRowCount() {
        return getResources().getInteger(R.integer.recycler_row_count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View theInflatedView = inflater.inflate(R.layout.fragment_play_games, container, false);

        mGridView = (NewBookCaseView) theInflatedView.findViewById(R.id.gamesGridView);
        mGridView.setVerticalScrollBarEnabled(false);

        // Seeds mGameCount so a repository notification that leaves the count unchanged does not
        // trigger a redraw right after the view is built.
        Game[] gameArray = getGamesArray();
        mGameCount = gameArray.length;
        ArrayList<GamesGridItem> gamesArray = new ArrayList<>(Arrays.asList(gameArray));

        // The click callback handed to the adapter asks the host to move its toolbar to the
        // Discover tab position.
        mGridAdapter = new MarketGamesGridAdapter(this, getActivity(), R.layout.libraryalbum, gamesArray, v ->
                mPlayGameListener.setToolbarToTab(TabType.DISCOVER.getPosition()));

        mGridView.setAdapter(mGridAdapter);

        // Must run after mGridAdapter exists, because it installs the delete-question listener on
        // the adapter.
        setGridviewListeners();

        mGridView.setLayoutManager(getGridLayoutManager());

        mSwitcher = (SwitchCompat) theInflatedView.findViewById(R.id.forever_mode_switcher);
        if (mSwitcher != null) {
            mSwitcher.setChecked(PlayForeverManager.getInstance().isPlayForeverModeEnabled());
            // The fragment sets the switch from the mode's state; only a change of it is the user's.
            mSwitcher.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked != PlayForeverManager.getInstance().isPlayForeverModeEnabled())
                    mPlayGameListener.switchForeverMode(isChecked);
            });
        }

        actionEditGame = (ImageView) theInflatedView.findViewById(R.id.actionEditGame);
        if (actionEditGame != null) {
            actionEditGame.setOnClickListener(view -> showEditOption());
        }

        actionShareGame = (ImageView) theInflatedView.findViewById(R.id.actionShareGame);
        if (actionShareGame != null) {
            actionShareGame.setOnClickListener(view -> showShareOption());
        }

        // An EMPTY_SCREEN item at position 0 means there are no games to edit or share, so both
        // action icons are hidden but keep their space.
        if (mGridAdapter.getItemViewType(0) == GridViewType.EMPTY_SCREEN.id) {
            actionEditGame.setVisibility(View.INVISIBLE);
            actionShareGame.setVisibility(View.INVISIBLE);
        } else {
            actionEditGame.setVisibility(View.VISIBLE);
            actionShareGame.setVisibility(View.VISIBLE);
        }
        return theInflatedView;
    }

    /**
     * Each EMPTY_SCREEN item spans all rowCount columns while game items take one; with a count of
     * 3, the empty-state cell fills a full row and games sit three per row.
     */
    private GridLayoutManager getGridLayoutManager() {
        final int rowCount = getRowCount();
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), rowCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
            @Override
            public int getSpanSize(int position) {
                GridViewType viewType = GridViewType.fromId(mGridAdapter.getItemViewType(position));
                switch (viewType) {
                    case EMPTY_SCREEN:
                        return rowCount;
                    default:
                        return 1;
                }
            }
        });
        return layoutManager;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mGridAdapter != null) {
            // The views are gone after this point, so the adapter drops its observers rather than
            // keep updating them.
            mGridAdapter.clearObservers();
        }
    }

    private void setGridviewListeners() {
        setupAdapterListeners();
        mGridAdapter.setQuestionListener(mQuestionDialogListener);
    }

    private void setupAdapterListeners() {
        // Builds a delete confirmation dialog; only the positive choice removes the game from the
        // repository and restores full-screen mode, the negative choice does nothing.
        mQuestionDialogListener = gamePath -> {
            QuestionDialog dialog = new MarketQuestionDialog();

            Bundle args = new Bundle();
            args.putString("title", getString(R.string.delete_game_title));
            args.putString("question", getString(R.string.delete_game));
            args.putString("positiveBtnText", getString(R.string.Delete));
            dialog.setArguments(args);

            dialog.setSelectionListener(new QuestionDialog.OnDialogSelectionListener() {
                @Override
                public void onPositiveSelection() {
                    Repository.getInstance().deleteDownloadedGame(gamePath);
                    AppUtils.setFullScreen(getContext());
                }

                @Override
                public void onNegativeSelection() {
                }
            });

            dialog.show(getActivity().getSupportFragmentManager(), "QuestionDialog");
        };

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement PlayGameListener; otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof PlayGameListener) {
            mPlayGameListener = (PlayGameListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement mPlayGameListener");
        }

        registerEventBus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Any receiver from an earlier call is unregistered before a new one is made, so repeated
        // calls leave only one registration.
        if (mNetworkChangeReceiver != null) {
            broadcastManager.unregisterReceiver(mNetworkChangeReceiver);
        }
        mNetworkChangeReceiver = new PlayForeverStateChangeReceiver();

        IntentFilter filter = new IntentFilter("network_changed");
        broadcastManager.registerReceiver(mNetworkChangeReceiver, filter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the fragment becomes visible, the container of the first visible grid child
        // bounces; nothing happens before the grid has children.
        if (isVisibleToUser && mGridView != null && mGridView.getChildAt(0) != null) {
            AnimatorUtils.bounceView(mGridView.getChildAt(0).findViewById(R.id.container));
        }
    }

    private void setRepository() {
        // Paired with Repository.deleteObserverStatic in onDestroy; between them, repository
        // notifications reach update().
        Repository.getInstance().addObserver(this);
    }

    /**
     * EDIT goes back to PLAY, and PLAY or SHARE goes to EDIT; the redraw keeps the current scroll
     * position because wasTouched is false.
     */
    private void showEditOption() {
        if (mGamesState == GamesState.EDIT) {
            mGamesState = GamesState.PLAY;
            mPrevGamesState = GamesState.EDIT;
        } else {
            mGamesState = GamesState.EDIT;
            mPrevGamesState = GamesState.PLAY;
        }

        redrawGrid(getGamesArray(), false);
    }

    /**
     * Same toggle as showEditOption for SHARE: SHARE goes back to PLAY, any other mode goes to
     * SHARE.
     */
    private void showShareOption() {
        if (mGamesState == GamesState.SHARE) {
            mGamesState = GamesState.PLAY;
            mPrevGamesState = GamesState.SHARE;
        } else {
            mGamesState = GamesState.SHARE;
            mPrevGamesState = GamesState.PLAY;
        }

        redrawGrid(getGamesArray(), false);
    }

    /**
     * Checks connectivity first, then publish options; if options are not loaded it reports an
     * error, starts loading them with a null callback and returns, so the user must ask again once
     * they are ready.
     */
    public void showUploadGameDialog(final Game game) {
        if (!RequestsManager.getInstance().isConnectedToInternet()) {
            Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!PublishOptionsManager.isPublishOptionsLoaded()) {
            Logger.reportErrorWithToast(TAG, "Publish options not ready");
            PublishOptionsManager.loadPublishOptions(null);
            return;
        }

        AlvoVanApplication.getApplicationInstance().getCreatorAdapter().openSaveGameDialog(getActivity(), game);
    }

    protected void gameLoadingFailed() {
        // Not cancelable, so it can only be closed with its OK button.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCancelable(false);
        dialog.setTitle(getActivity().getString(R.string.error));
        String errorMsg = "Can't open game. Please contact vendor about this problem";
        dialog.setMessage(errorMsg);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.OK),
                (d, which) -> d.dismiss());
        dialog.show();
    }

    public void invalidateGridViews() {
        if (mGridView != null) {
            mGridView.invalidate();
        }
    }

    /**
     * Returns without effect before the activity, adapter or grid exist; the view work is posted
     * to the main looper so it runs on the main thread whatever thread calls this.
     */
    private void redrawGrid(final Game [] gameArray, final Boolean wasTouched) {
        if (getActivity() == null || gameArray == null || mGridAdapter == null || mGridView == null){
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // Only the edit icon reflects the mode; the share icon is left unchanged.
            switch (mGamesState) {
                case EDIT:
                    actionEditGame.setImageResource(R.drawable.ic_pencil_edit_down);
                    break;
                default:
                    actionEditGame.setImageResource(R.drawable.ic_pencil_edit);
                    break;
            }

            GridLayoutManager layoutManager = (GridLayoutManager) mGridView.getLayoutManager();
            // Read before the adapter is set again, since resetting the adapter discards the
            // layout and the old position would be lost.
            int firstChildPos = layoutManager.findFirstVisibleItemPosition();
            int gridPosition;

            // A count change (wasTouched true) scrolls to the top; a mode toggle restores the
            // first visible position read above.
            if (wasTouched) {
                ArrayList<GamesGridItem> gamesArray;
                gamesArray = new ArrayList<>(Arrays.asList(gameArray));
                mGridAdapter.updateGames(gamesArray);
                mGridView.invalidate();
                mGridView.setAdapter(mGridAdapter);

                gridPosition = 0;

            } else {
                ArrayList<GamesGridItem> gamesArray;
                gamesArray = new ArrayList<>(Arrays.asList(gameArray));
                mGridAdapter.updateGames(gamesArray);
                mGridView.setAdapter(mGridAdapter);
                gridPosition = firstChildPos;
            }
            mGridView.invalidate();
            layoutManager.scrollToPosition(gridPosition);
            mGridView.invalidate();

            if (mGridAdapter.getItemViewType(0) == GridViewType.EMPTY_SCREEN.id) {
                actionEditGame.setVisibility(View.INVISIBLE);
                actionShareGame.setVisibility(View.INVISIBLE);
            } else {
                actionEditGame.setVisibility(View.VISIBLE);
                actionShareGame.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Editing is allowed when the logged-in account's user pk equals the game's authorId, or when
     * the game is marked editable; the expression groups as (account && same author) || editable,
     * so an editable game opens even with no account. Otherwise a locked message is shown.
     */
    public void editGame(Game game) {
        String lockedMessage = null;

        Account currentAccount = LoginManager.getInstance().getCurrentAccount();
        boolean canWeEditTheGame = (currentAccount != null && currentAccount.getUser_pk().equals(game.metaInfo.authorId) ||  game.metaInfo.editable);
        if (!canWeEditTheGame) {
            lockedMessage = getString(R.string.this_game_is_locked_for_editing);
        }

        if (lockedMessage != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setCancelable(true);
            dialog.setMessage(lockedMessage);
            dialog.setPositiveButton("Ok", null);
            dialog.create().show();
        }
        else {
            AlvoVanApplication.getApplicationInstance().getCreatorAdapter().startCreatorActivity(this, game.getPath());
        }
    }

    /**
     * Collections.reverse reverses the list object returned by getDownloadedItems in place, then
     * the array is built in that reversed order.
     */
    private Game[] getGamesArray() {
        Repository repository = Repository.getInstance();
        List<Game> games = repository.getDownloadedItems();
        Collections.reverse(games);
        return games.toArray(new Game[games.size()]);
    }

    @Override
    public void onPlayGame(String path) {
        mPlayGameListener.onPlayGame(path);
    }

    @Override
    public void onEditGame(Game game) {
        editGame(game);
    }

    @Override
    public GamesState getGamesState() {
        return mGamesState;
    }

    @Override
    public GamesState getPrevGamesState() {
        return mPrevGamesState;
    }

    @Override
    public void onShowUploadGameDialog(Game game) {
        showUploadGameDialog(game);
    }

    /**
     * Redraws with wasTouched true only when the game count differs from mGameCount, updating the
     * count first.
     */
    @Override
    public void update(Observable observable, Object data) {
        Repository repository = Repository.getInstance();
        if (repository == null) {
            return;
        }

        Game [] gameArray = getGamesArray();
        if (gameArray == null) {
            return;
        }

        if (gameArray.length == mGameCount) {
            return;
        }

        mGameCount = gameArray.length;
        redrawGrid(gameArray, true);
    }

    private boolean waitUntilFullGameLoaded() {
        return false;
    }

    private boolean waitUntilFirstQuestionLoaded() {
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters the receiver added in onActivityCreated, clears the host listener and leaves
        // the event bus before the activity reference goes away.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNetworkChangeReceiver);

        mPlayGameListener = null;
        releaseEventBus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlvoVanPlayer.getRefWatcher(getActivity()).watch(this);
        // Removes the observer added in onCreate so the repository singleton no longer refers to
        // this fragment.
        Repository.deleteObserverStatic(this);
    }

    // a populated game came back from the creator: reset item coloring and toggle edit mode
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode ==  Activity.RESULT_OK) && !(TextUtils.isEmpty(data.getStringExtra("POPULATE_GAME_KEY")))) {
            mGridAdapter.resetItemsColoring();
            showEditOption();
        }
        // The superclass still receives every result, whether or not the edit mode was toggled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGameCreatorClicked() {
        Intent newActivityIntent = new Intent(getActivity(), MarketArtistActivity.class);
        // The "newGame" extra starts the artist activity for a new game rather than an existing
        // path.
        newActivityIntent.putExtra("newGame", true);
        startActivity(newActivityIntent);
    }

    /**
     * Calling a mode's own toggle while in that mode returns to PLAY; PLAY is left as it is.
     */
    public void closeEditAndShareMode() {
        if (mGamesState == GamesState.EDIT) {
            showEditOption();
        } else if (mGamesState == GamesState.SHARE) {
            showShareOption();
        }
    }

    /**
     * Only the switch's checked state is updated; the switch listener ignores it because the state
     * already matches the mode.
     */
    private class PlayForeverStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSwitcher != null) {
                boolean switchState = PlayForeverManager.getInstance().isPlayForeverModeEnabled();
                mSwitcher.setChecked(switchState);
            }
        }
    }

}
