/*
 * Hosts a web page for the learning plan and wires its JavaScript-driven callbacks to native
 * actions. Tapping a game reloads publish options, then asks LearningPlan to play it; the game
 * start comes back through onGameStart, which hides the spinner and opens the course player. A
 * shimmer placeholder covers the WebView until the page reports a preload or the network returns.
 * Connectivity is watched through a local broadcast registered in onResume and removed in onPause.
 * The deep link listener is registered in onCreateView and removed in onDestroyView, and the host
 * activity must implement SpinnerListener and AgeLangListener.
 */
package it.alvovan.market.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.alvovan.lib.activities.BaseMonetizationActivity;
import com.alvovan.lib.activities.PlayCourseGameActivity;
import com.alvovan.lib.course.CoursePlayForeverManager;
import com.alvovan.lib.enums.ThumbSource;
import com.alvovan.lib.listeners.LearningPlanListener;
import com.alvovan.lib.listeners.PublishOptionsListener;
import com.alvovan.lib.listeners.SpinnerListener;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Course;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.LearningPlan;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.utils.PlayCourseUtilKt;
import com.alvovan.lib.utils.PublishOptionsManager;

import it.alvovan.market.R;
import it.alvovan.market.others.LearningPlanPopover;

import java.util.List;

/**
 * Of the CourseGameListener callbacks, only onGameStart acts; the rest are empty.
 */
public class LearningPlanFragment extends WebviewFragment implements Course.CourseGameListener {

   private static final String TAG = "LearningPlanFragment";
   private SpinnerListener mSpinner;
   private AgeLangListener mCallback;
   private LearningPlan learningPlan = new LearningPlan();
   private LearningPlanPopover popover;
   /**
    * Coordinates of the last touch release on the WebView, used to anchor the curriculum popover.
    */
   int lastX, lastY;
   private Snackbar snackbar;
   private ShimmerFrameLayout shimmerLayout;
   /**
    * True while the placeholder covers the WebView; onResume reloads the page if it is still set,
    * so a page that never finished loading is retried.
    */
   private boolean isShimmerShowed = false;
   private LearningPlanListener learningPlanListener;

   /**
    * The broadcast may arrive off the main thread, so the connectivity check result is posted to
    * the main looper before it touches views.
    */
   private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         final Handler handler = new Handler(Looper.getMainLooper());

         handler.post(() -> setInternetConnected(RequestsManager.getInstance().isConnectedToInternet()));
      }
   };

   public LearningPlanFragment() {
   }

   /**
    * The URL is built from the current age and language ids and stored in the arguments through
    * getArgs.
    */
   public static LearningPlanFragment newInstance() {
      LearningPlanFragment fragment = new LearningPlanFragment();
      Bundle arguments = getArgs(fragment.getUrl());
      fragment.setArguments(arguments);
      return fragment;
   }

   @Override
   public void onResume() {
      super.onResume();
      if (isShimmerShowed) {
         reload();
      }

      // Shows the offline snackbar again on return, because onPause dismisses it.
      if (!RequestsManager.getInstance().isConnectedToInternet() && snackbar != null) {
         snackbar.show();
      }
      if (getContext() != null) {
         // Registration here is paired with the unregister in onPause, so the fragment only reacts
         // to connectivity while resumed.
         LocalBroadcastManager.getInstance(getContext()).registerReceiver(mNetworkChangeReceiver, new IntentFilter("connectivity_change"));
      }
   }

   @Override
   public void onPause() {
      if (getContext() != null) {
         LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mNetworkChangeReceiver);
      }
      if (snackbar != null) {
         snackbar.dismiss();
      }
      super.onPause();
   }


   /**
    * Online hides the placeholder and dismisses the snackbar; offline shows the placeholder and
    * the snackbar. Both steps skip a null snackbar.
    */
   public void setInternetConnected(boolean internetConnected) {
      if (internetConnected) {
         hideShimmer();
         if(snackbar != null) {
            snackbar.dismiss();
         }
      } else {
         showShimmer();
         if (snackbar != null) {
            snackbar.show();
         }
      }
   }

   /**
    * Shows the placeholder before reloading, so it stays up until the page calls onPreload again.
    */
   public void reload() {
      String url = getUrl();
      showShimmer();
      reloadWebviewWithoutProgress(url);
   }

   private String getUrl() {
      return ServerApiManager.getLearningPlanURL(String.valueOf(AgeLanguageUtils.getAgeId()), String.valueOf(AgeLanguageUtils.getLanguageId()));
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);

      learningPlanListener = new LearningPlanListener() {
         @Override
         public void onPreload(String currCourseId) {
            hideShimmer();
            preloadGame(currCourseId);
         }

         @Override
         public void onLearningPlanPlayClicked(String gameId, String minScore, String courseId, String curriculumId) {
            // load new publishOptions before playing the game
            mSpinner.showSpinner();

            // Publish options are fetched again so that the curriculum name sent to playGame comes
            // from the server's current list. While offline the spinner is hidden and the tap does
            // nothing further.
            PublishOptionsManager.loadPublishOptions(new PublishOptionsListener() {
               @Override
               public void onResponse(PublishOptionsResponse response) {
                  String curriculumName = findCurriculumName(response.data.curriculums, curriculumId);
                  learningPlan.playGame(gameId, minScore, courseId, LearningPlanFragment.this, curriculumId, curriculumName);
               }

               @Override
               public void onOffline() {
                  mSpinner.hideSpinner();
               }
            });
         }

         @Override
         public void onCurriculumSelectorClicked(String currIndex) {
            // load new publishOptions before opening popover
            PublishOptionsManager.loadPublishOptions(new PublishOptionsListener() {
               @Override
               public void onResponse(PublishOptionsResponse response) {
                  createLearningPlanPopover(currIndex);
               }

               @Override
               public void onOffline() {

               }
            });
         }
      };
      // Removed in onDestroyView; without that, the manager would keep calling a fragment whose
      // view is gone.
      DeepLinksManager.getInstance().registerDeepLinkListener(learningPlanListener);

      shimmerLayout = view.findViewById(R.id.shimmerLayout);
      // Both showShimmer and hideShimmer act only when shimmerLayout and the WebView are both set;
      // the placeholder layout is then inflated into the shimmer container.
      showShimmer();
      LayoutInflater.from(getContext()).inflate(R.layout.learning_plan_shimmer_layout, shimmerLayout, true);
      return view;
   }

   /**
    * Compares the id as text against each curriculum's id string and returns the first match's
    * name, or an empty string when none matches, which is then passed to playGame as is.
    */
   private String findCurriculumName(List<PublishOptionsResponse.Curriculum> curriculums, String curriculumId) {
      for (PublishOptionsResponse.Curriculum curriculum : curriculums) {
         if (curriculumId.equals(curriculum.id.toString())) {
            return curriculum.name;
         }
      }

      return "";
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Records the release point and returns false, so the WebView still gets every touch event.
      mWebView.setOnTouchListener((view1, motionEvent) -> {
         if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            lastX = ((int) motionEvent.getX());
            lastY = ((int) motionEvent.getY());
            view1.performClick();
         }
         return false;
      });
   }

   /**
    * Creates a Course only for its callbacks: when the next game to play is reported and the
    * repository has no item for it, its download starts ahead of time.
    */
   private void preloadGame(String currCourseId) {
      Log.d("LEARNING_PLAN", "preloadGame: " + currCourseId);

      new Course(currCourseId, new Course.CourseGameListener() {
         @Override
         public void onDownloadFinished(String gameId) {

         }

         @Override
         public void onDownloadStarted() {

         }

         @Override
         public void onGetPlayNext(String gameId, int position) {
            if (!Repository.getInstance().isCourseItemExist(gameId)) {
               new GameMetaInfo(gameId, GameMetaInfo.GameType.COURSE_GAME)
                       .initiateDownloadCourseGame();
            }

         }

         @Override
         public void onGameStart(Game game) {
         }
      });
   }

   /**
    * Anchors the popover at the last touch release in the root view. When the popover calls back,
    * the page reloads and the host is told the plan changed.
    */
   private void createLearningPlanPopover(String currIndex) {
      popover = new LearningPlanPopover(getContext());
      View view = getView();
      if (view != null && view.getRootView() instanceof ViewGroup) {
         popover.safeShowPopover(currIndex, ((ViewGroup) view.getRootView()), lastX, lastY, () -> {
            reload();
            mCallback.onLearningPlanUpdated();
         });
      }
   }

   private void startPlayCourseActivity(Game gameObj) {
      // The spinner is hidden first, so it goes away even if the activity is gone and the method
      // returns early.
      mSpinner.hideSpinner();

      BaseMonetizationActivity activity = (BaseMonetizationActivity) getActivity();

      if (activity == null) {
         return;
      }

      Course course = learningPlan.getCurrCourse();

      if (gameObj != null) {
         // Analytics are recorded only for a non-null game, but the course player is started in
         // either case.
         Tinalytics.track(new Events.GameThumbTapped(gameObj.metaInfo.storePk, gameObj.getName(), ThumbSource.LP, false));
      }

      PlayCourseUtilKt.startPlayCourseActivity(this, course, gameObj, learningPlan.getCurriculumId());
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      try {
         mSpinner = (SpinnerListener) context;
         mCallback = (AgeLangListener) context;
      } catch (ClassCastException e) {
         throw new ClassCastException(context.toString() + " must implement listener");
      }
   }

   private void deletePreloadedGame() {

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
      deletePreloadedGame();
      // The page is always told to refresh, whatever the result; only request code 1 with
      // RESULT_OK (-1) goes on to check the course status.
      mWebView.loadUrl("javascript:updateNow()");
      if (requestCode == 1 && resultCode == -1) {
         Course currCourse = learningPlan.getCurrCourse();

         if (currCourse == null) {
            return;
         }

         PlayCourseGameActivity.CourseState courseStatus = (PlayCourseGameActivity.CourseState) intent.getSerializableExtra("course_status");
         switch (courseStatus) {
            // A completed course marks the forever play game finished and shows the diploma.
            // evaluateJavascript exists from API 19; older versions run the same script through a
            // javascript: URL.
            case COURSE_COMPLETED:
               CoursePlayForeverManager.setCourseGameFinished();
               if (Build.VERSION.SDK_INT >= 19) {
                  Log.d(TAG, "evaluateJavascript:javascript:ttCourse.showCleanDiploma()  " + currCourse.getCurrentUnitIndex() + " gameID " + currCourse.getCurrentUnitId());
                  mWebView.evaluateJavascript("ttCourse.showCleanDiploma()", null);
               } else {
                  Log.d(TAG, "loadUrl:javascript:ttCourse.showCleanDiploma()  " + currCourse.getCurrentUnitIndex() + " gameID " + currCourse.getCurrentUnitId());
                  mWebView.loadUrl("javascript:ttCourse.showCleanDiploma()");
               }
               break;
         }
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();

      // After this the WebView field is null, so later showShimmer and hideShimmer calls do
      // nothing.
      if (mWebView != null) {
         mWebView.clearCache(true);
         mWebView = null;
      }

      learningPlan.close();
   }

   @Override
   public void onDestroyView() {
      DeepLinksManager.getInstance().unregisterDeepLinkListener(learningPlanListener);
      super.onDestroyView();
   }

   @Override
   public void onDestroy() {
      deletePreloadedGame();
      super.onDestroy();
   }

   @Override
   public void onDownloadStarted() {

   }

   @Override
   public void onDownloadFinished(String gameId) {

   }

   @Override
   public void onGetPlayNext(String gameId, int position) {

   }

   @Override
   public void onGameStart(Game game) {
      startPlayCourseActivity(game);
   }


   /**
    * The placeholder and the WebView are shown one at a time, and the flag records which one is
    * visible.
    */
   public void hideShimmer() {
      if (shimmerLayout != null && mWebView != null) {
         shimmerLayout.stopShimmer();
         shimmerLayout.setVisibility(View.GONE);
         mWebView.setVisibility(View.VISIBLE);
         isShimmerShowed = false;
      }
   }

   public void showShimmer() {
      if (shimmerLayout != null && mWebView != null) {
         shimmerLayout.startShimmer();
         shimmerLayout.setVisibility(View.VISIBLE);
         mWebView.setVisibility(View.GONE);
         isShimmerShowed = true;
      }
   }

   /**
    * Implemented by the host activity, which is told when a curriculum change in the popover has
    * updated the plan.
    */
   public interface AgeLangListener {

      void onLearningPlanUpdated();

   }


}
