/*
 * Shows a language-specific welcome: a cover image and a narration chosen from the device
 * language, a scaled GIF, and a button. onCreateView must run setupLanguage before initAudio and
 * initImage, which read the file name and drawable it sets. Either the narration ending or a
 * button press calls finish, which records that the welcome ran, stops the audio and asks
 * OnBoardingController for the next screen. The button's enabled flag makes that happen only once.
 * Audio is skipped while PlayGameActivity is alive.
 */
package it.alvovan.market.views.onboarding.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.dialogs.SupportShowSafeDialogFragment;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.utils.AssetLoader;
import com.alvovan.lib.utils.DisplayUitls;

import it.alvovan.market.R;
import it.alvovan.market.views.onboarding.OnBoardingController;

import java.io.File;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

public class OnBoardPageWelcome extends SupportShowSafeDialogFragment {

    private static final String TAG = "OnBoardPageWelcome";



    private int imageResourceID;
    private GifImageView animatedOne;
    private TextView welcomeText;
    private ImageView coverImage;
    private TextView letsGoButton;
    private boolean isLandscape;
    private AudioPlayer player;
    private String audioFilename;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        detectOrientation();
        rootView = inflater.inflate(isLandscape ? R.layout.welcome_fragment_landscape : R.layout.welcome_fragment_portrait, container, false);
        animatedOne = rootView.findViewById(R.id.animatedone);
        letsGoButton = rootView.findViewById(R.id.letsgo_btn);
        coverImage = rootView.findViewById(R.id.cover_image);
        welcomeText = rootView.findViewById(R.id.welcome_header_body);
        // Uniform auto-sizing with a fixed three lines fits the header text of every language into
        // the same block.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(welcomeText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        welcomeText.setMaxLines(3);
        welcomeText.setLines(3);
        initGif();
        initButton();
        setupLanguage();
        initAudio();
        initImage();

        Tinalytics.track(new Events.OnBoardingWelcomeScreenPresented());
        return rootView;
    }

    private void initImage() {
        coverImage.setImageResource(imageResourceID);
    }

    private void detectOrientation() {
        isLandscape = DisplayUitls.isLandscapeOrientation(getContext());
    }


    private void setupLanguage() {
        // Only the language code is matched, so regional variants share one entry, and unknown
        // languages fall back to English.
        switch (Locale.getDefault().getLanguage()) {
            case "fr":
                imageResourceID = R.drawable.onboardingbg_fr;
                audioFilename = "onboarding_french.m4a";
                break;
            case "ar":
                imageResourceID = R.drawable.onboardingbg_ar;
                audioFilename = "onboarding_arabic.m4a";
                break;
            case "he":
            // Java can report Hebrew as either he or iw, so both codes map to the Hebrew assets.
            case "iw":
                imageResourceID = R.drawable.onboardingbg_he;
                audioFilename = "onboarding_hebrew.m4a";
                break;
            case "es":
                imageResourceID = R.drawable.onboardingbg_sp;
                audioFilename = "onboarding_spanish.m4a";
                break;
            default:
                imageResourceID = R.drawable.onboardingbg_en;
                audioFilename = "onboarding_english.m4a";
                break;
        }
    }

    private void initAudio() {
        // No narration while a game activity is alive; player then stays null, which stopPlaying
        // tolerates.
        if (PlayGameActivity.isAlive()) return;
        // The audio is unpacked through AssetLoader under the welcome_screen folder and played
        // from the returned file's path.
        File mp3 = unpackFile();

        player = AudioPlayer.create(new AudioPlayer.AudioUtilsListener() {
            @Override
            public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
                // When the narration ends the screen advances by itself; if the button was pressed
                // first, finish returns at once because the button is already disabled.
                player.finilize();
                finish();
            }

            @Override
            public void onMediaPlayerError(AudioPlayer audioPlayer, Exception e) {

            }
        });
        player.playSound(mp3.getPath());

    }

    private File unpackFile() {
        return AssetLoader.unpackFileWrapper(getContext(), "welcome_screen", getAudioFileName());
    }

    private void initButton() {
        letsGoButton.setOnClickListener(view -> {finish();});
    }

    private void finish(){
        // The enabled flag works as a run-once guard shared by the button and the audio callback.
        if (!letsGoButton.isEnabled()) return;

        letsGoButton.setEnabled(false);

        Repository.getInstance().getSettingsWrapper().firstTimeWelcomeLaunchOccured();
        stopPlaying();
        OnBoardingController.getInstance().proceedToNextScreen();
    }

    private void initGif() {
        initGifThreaded();
    }

    private void initGifThreaded() {
        startAnimation();

    }

    private void startAnimation() {
        // Multiplies the current scale, so calls compound: 1.0 becomes 1.1, and a second call
        // would give 1.21. onCreateView calls it once per inflated view.
        animatedOne.setScaleX(animatedOne.getScaleX() * 1.10f);
        animatedOne.setScaleY(animatedOne.getScaleY() * 1.10f);
        animatedOne.requestLayout();

    }

    public String getAudioFileName() {
        return audioFilename;
    }

    public void stopPlaying() {
        // Nulling the player makes repeat calls do nothing.
        if (player == null) return;
        player.pause();
        player.finilize();
        player = null;

    }
}
