/*
 * Relays game player events to the owning PlayGameActivity, turning each callback into UI changes
 * on it. A transition start hides the video and challenge info, and its finish restores the
 * navigation buttons, drawer selection and page list. Game results are posted to the activity's UI
 * handler, and video requests go to an offline or a YouTube fragment depending on the URL prefix.
 * Question and slide progress reach the activity's progress presenter when one exists. The
 * listener keeps no state beyond the activity reference and works directly on the activity's
 * package-visible fields.
 */
package com.alvovan.lib.activities;

import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.alvovan.lib.R;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.player.challenge.ChallengeScoreCounter;
import com.alvovan.lib.views.LoadingProgress;

class PlayGameEventsListener implements GamePlayer.GameEventsListener {
    final PlayGameActivity playGameActivity;

    PlayGameEventsListener(PlayGameActivity playGameActivity) {
        this.playGameActivity = playGameActivity;
    }

    public void transitionStarted() {
        playGameActivity.countPageIfTrialing();
        playGameActivity.hideVideo();
        playGameActivity.configureNextButton(playGameActivity.mGamePlayer);
        playGameActivity.showChallengeInfoView(false);
    }

    public void transitionFinished() {
        // Once the activity is inactive, none of the UI below is touched.
        if (!playGameActivity.isActive()) return;

        // While the play-forever loading screen is up, a finished transition swaps it out. The
        // player layout slides in from the right over 500 ms while the loading progress slides
        // left over 1000 ms, and it is dismissed after the same 1000 ms so it is not removed
        // mid-slide.
        if (playGameActivity.isPlayForeverLoadingProgressShown()) {
            final View loadingScreen = playGameActivity.findViewById(R.id.player_layout_root);
            final LoadingProgress loadingProgress = playGameActivity.getPlayForeverLoadingProgress();

            // Slide the loading progress out while the player layout slides in
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    0, -loadingProgress.getWidth(),
                    0,
                    0);
            translateAnimation.setDuration(1000);

            TranslateAnimation translateAnimation2 = new TranslateAnimation(
                    loadingProgress.getWidth(), 0,
                    0,
                    0);
            translateAnimation2.setDuration(500);

            // Brought to front so the player layout draws above the loading progress during the
            // slide.
            loadingScreen.bringToFront();
            loadingScreen.setVisibility(View.VISIBLE);
            loadingScreen.startAnimation(translateAnimation2);
            playGameActivity.mUIHandler.postDelayed(loadingProgress::dismiss, 1000);
            loadingProgress.startAnimation(translateAnimation);

        }
        playGameActivity.BlurBackgroundTransition();
        playGameActivity.configureNextButton(playGameActivity.mGamePlayer);
        playGameActivity.mDrawerList.setSelection(playGameActivity.mGamePlayer.getCurrentPhotoIndex());
        playGameActivity.mPagesAdapter.notifyDataSetInvalidated();
        // With no player the index is -1, so the previous button is hidden, just as it is on the
        // first slide (index 0).
        int index = playGameActivity.mGamePlayer != null ? playGameActivity.mGamePlayer.getCurrentPhotoIndex() : -1;
        playGameActivity.setReplayButtonVisibility();
        playGameActivity.setNextSlideButtonVisible(true);
        playGameActivity.setPreviousSlideButtonVisible(index > 0);
        playGameActivity.showChallengeInfoView(true);
    }

    public void gameFinshedWithResult(final float progrssPercent, final int starsCount, final Pair<Float, Boolean> challengeResults, final String startingPointTitle) {
        // Runs on the activity's UI handler instead of on the caller's thread.
        playGameActivity.mUIHandler.post(() -> playGameActivity.handleGameFinishedEvent(progrssPercent, starsCount, challengeResults, startingPointTitle));
    }

    public void playVideo(String videoUrl, Pair<Float, Float> startEndTimes, Float[] _transform) {

        Log.d(PlayGameActivity.TAG, "playVideo " + videoUrl);
        // With no URL, or with no video container in the current layout, no video is shown.
        if (videoUrl == null || playGameActivity.findViewById(R.id.video_fragment_container) == null) {
            return;
        }

        if (playGameActivity.playGameView != null)
            playGameActivity.playGameView.getPathScale();

        if (videoUrl.startsWith("local://")) {

            // Reorders six affine values into a row-major 3x3 matrix. For example, {1,0,0,1,10,20}
            // gives rows [1,0,10], [0,1,20], [0,0,1], with the translation in the last column.
            // Needs at least six entries.
            float[] transform = new float[]{
                    _transform[0], _transform[2], _transform[4],
                    _transform[1], _transform[3], _transform[5],
                    0, 0, 1};

            playGameActivity.createOfflineFragment(videoUrl, transform);
        } else {
            // Non-local URLs play with their start and end times, and the transform is not used.
            playGameActivity.createYoutubeFragment(videoUrl, startEndTimes);

        }
    }

    @Override
    public void challengeFinshedWithResult(ChallengeScoreCounter.ResultEntity resultEntity, String startingPointTitle) {
        playGameActivity.handleChallengeFinshedEvent(resultEntity, startingPointTitle);
    }


    @Override
    public String getReportPlayedUrl(String storePk) {
        return playGameActivity.getPlayerSpecificReportPlayedUrl(storePk);
    }

    @Override
    public void questionAnswered(int totalQuestions, int countCorrectAnswer, int totalAnswers) {
        if (playGameActivity.progressPresenter != null) {
            playGameActivity.progressPresenter.onQuestionCompleted(totalQuestions, countCorrectAnswer, totalAnswers);
        }
    }

    public void slideStarted(int startingPoint, int currentPageIndex, int pageNumber) {
        if (playGameActivity.mGamePlayer != null) {
            if (playGameActivity.progressPresenter != null) {
                // Sends the player's current photo index instead of currentPageIndex, along with
                // pageNumber minus one. startingPoint is not used.
                playGameActivity.progressPresenter.onSlideStarted(playGameActivity.mGamePlayer.getCurrentPhotoIndex(), pageNumber - 1);
            }
        }
    }

}
