/*
 * Static rules for how a Layer's image view and GIF react on load and on tap, chosen by its
 * show-type and loop-type codes. configure sets the starting state. processTouch handles a tap: it
 * may play a sound, fades the view in or out through processShow, then starts, stops or one-shots
 * the GIF according to the loop type. Two static fields are shared by every layer: one
 * AudioPlayer, so only one sound plays at a time, and an animating flag that is true while a fade
 * runs. GIF start and stop are posted to the view's thread. For tap-and-stop layers, a background
 * thread polls until the GIF stops and then posts the final visibility change.
 */
package com.alvovan.lib.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.repository.model.Layer;

public class InteractiveLayer {

    public static final int SHOW_TYPE_ON_LOAD = 0;
    public static final int SHOW_TYPE_HIDE_ON_TAP = 1;
    public static final int SHOW_TYPE_SHOW_ON_TAP = 2;
    public static final int LOOP_TYPE_PLAY_ON_LOAD = 0;
    public static final int LOOP_TYPE_PLAY_ON_TAP_AND_LOOP = 1;
    public static final int LOOP_TYPE_PLAY_ON_TAP_AND_STOP = 2;
    public static final int LOOP_TYPE_PLAY_ON_LOAD_ONCE = 3;
    /**
     * Non-null only while a sound is playing. The finish and error callbacks clear it, and a tap
     * while it is set plays nothing new.
     */
    private static AudioPlayer audioplayer;
    private static boolean animating;

    public static void configure(Layer layer, ImageView view, InteractiveLayerFrontView interactiveLayerFrontView) {

        int showType = layer.getInteractiveShowType();
        int loopType = layer.getInteractiveLoopType();
        // Both codes at -1 leave the layer untouched, as does show-on-load with play-on-load,
        // because that is the loaded state already.
        if (showType == -1 && loopType == -1) return;
        if (showType == SHOW_TYPE_ON_LOAD && loopType == LOOP_TYPE_PLAY_ON_LOAD) return;
        // Any GIF not meant to play on load is held stopped until a tap.
        if (layer.getGifDrawable() != null && loopType != LOOP_TYPE_PLAY_ON_LOAD) {
            controlAnimation(view, layer, false);
        }
        if (showType == SHOW_TYPE_SHOW_ON_TAP) {
            // Nearly transparent rather than zero, so processShow sees an alpha below 1 and fades
            // it in on the first tap.
            view.setAlpha(0.001f);
            controlAnimation(view, layer, false);
        }


    }

    public static boolean processTouch(Layer layer) {
        ImageView view = layer.getImageView();
        if (view == null) return false;
        int showType = layer.getInteractiveShowType();
        int loopType = layer.getInteractiveLoopType();
        // Once a layer with toggle-show set to false has been tapped, later taps only pause or
        // resume its GIF and skip sound and fades.
        if(layer.getInteractiveToggleShow()!=null&&!layer.getInteractiveToggleShow()&&layer.isToggledOnce()){
            if(layer.getGifDrawable()!=null){
                if(layer.getGifDrawable().isRunning()){
                    layer.getGifDrawable().stop();
                }
                else {
                    layer.getGifDrawable().start();
                }
                return true;
            }
            return false;
        }

        String layerSound = layer.getInteractiveLayerSound();
        if(layerSound!=null&&!layerSound.isEmpty()){
            if(audioplayer==null){
                // The sound file is looked up in the layer file's folder. For "a/b/img.png" and
                // sound "s.mp3", the last slash is at 3, so the path is "a/b/s.mp3". A name with
                // no slash gives index 0, and the path is just the sound name.
                int index = layer.getFilename().lastIndexOf("/") + 1;
                String mp3name = layer.getFilename().substring(0, index) + layerSound;

                 audioplayer = AudioPlayer.create(new AudioPlayer.AudioUtilsListener() {
                    @Override
                    public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
                        audioplayer = null;
                    }

                    @Override
                    public void onMediaPlayerError(AudioPlayer audioPlayer, Exception e) {
                        audioplayer = null;
                    }
                });
                audioplayer.playSound(mp3name);



            }

        }

        layer.setToggledOnce(true);

        // The fade happens before the loop-type dispatch. Its return value is ignored, and the
        // loop handler's result is returned instead.
        processShow(view, layer, showType, loopType,true);


        if (loopType == LOOP_TYPE_PLAY_ON_LOAD_ONCE) {
            return processLoopPlayOnLoadOnce(view,layer,showType,loopType);
        }
        else if (loopType == LOOP_TYPE_PLAY_ON_TAP_AND_LOOP) {
            return processLoopTapAndLoop(view,layer,showType,loopType);
        }
        else if (loopType == LOOP_TYPE_PLAY_ON_TAP_AND_STOP) {
             return processLoopTapAndStop(view,layer,showType,loopType);
        }else {
            return true;
        }
    }

    private static boolean processLoopTapAndStop(ImageView view,Layer layer,int showType,int loopType) {
        if (layer.getGifDrawable() != null) layer.getGifDrawable().setLoopCount(1);
        controlAnimation(view, layer, true);
        // Polling runs on its own thread so the touch handler returns at once.
        new Thread(() -> waitWhileAnimationFinishes(layer, showType, loopType)).start();
        return true;
    }

    private static void waitWhileAnimationFinishes(Layer layer, int showType, int loopType) {

        try {
            // The start in controlAnimation is posted, so without this pause the first check could
            // find the GIF not yet running and end the wait at once.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Polls every 50 ms. It ends when the GIF stops, the drawable is gone, or the image view
        // is gone.
        while (layer.getGifDrawable() != null) {

            if (!layer.getGifDrawable().isRunning()) {


                if (layer.getImageView() == null) return;

                if (loopType == LOOP_TYPE_PLAY_ON_TAP_AND_STOP)
                    layer.getImageView().post(() -> processShow(layer.getImageView(), layer, showType, loopType,false));

                return;
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
            }

        }
    }


    private static boolean processShow(ImageView view, Layer layer, int showType, int loopType,boolean play) {
        // Always returns false.
        if (showType == SHOW_TYPE_ON_LOAD) return false;

        // Picks the alpha target, 1 for show-on-tap and 0 otherwise, then flips it against the
        // current alpha so each call toggles. Hide-on-tap at alpha 1 fades out and then back in.
        // Show-on-tap at 0.001 fades in and at 1 fades out.
        int alpha = showType == SHOW_TYPE_SHOW_ON_TAP ? 1 : 0;
        if (view.getAlpha() == 1f && alpha == 1) {
            alpha = 0;
        } else if (view.getAlpha() < 1f && alpha < 1) {
            alpha = 1;
        }

        // While a tap-and-stop layer is being played, a hide-on-tap view that is fully visible is
        // not faded. It stays visible until the GIF ends and waitWhileAnimationFinishes hides it.
        if (loopType == LOOP_TYPE_PLAY_ON_TAP_AND_STOP && play) {
            if (showType == SHOW_TYPE_HIDE_ON_TAP && view.getAlpha() < 1f) {
                alpha = 1;
            } else if (showType == SHOW_TYPE_SHOW_ON_TAP && view.getAlpha() == 1f) {
                alpha = 0;
            } else if (showType == SHOW_TYPE_SHOW_ON_TAP && view.getAlpha() < 1f) {
                alpha = 1;
            } else {
                return false;
            }
        }
        animateAlpha(view, alpha);
        return false;

    }

    private static void controlAnimation(ImageView view, Layer layer, boolean start) {
        if (layer.getGifDrawable() == null) return;

        view.post(() -> {

            if (start) layer.getGifDrawable().start();
            else
                layer.getGifDrawable().stop();
        });

    }

    /**
     * Runs on the caller's thread and flips the GIF between running and stopped. Without a GIF it
     * returns false.
     */
    private static boolean processLoopTapAndLoop(ImageView view, Layer layer, int showType, int loopType) {
        if (layer.getGifDrawable() == null) return false;

        if (!layer.getGifDrawable().isRunning()) {
            layer.getGifDrawable().start();
        } else {
            layer.getGifDrawable().stop();
        }
        return true;
    }



    protected static boolean processLoopPlayOnLoadOnce(ImageView view, Layer layer, int showType, int loopType) {
        // A loop count of 1 makes the started GIF play through once.
        layer.getGifDrawable().setLoopCount(1);
        controlAnimation(view, layer, true);
        return true;
    }

    private static void animateAlpha(View view, int alpha) {
        // A target below 1 means fade out: the view starts at 1 and runs the fadeout resource.
        // Otherwise it starts at 0.1 and fades in. When the animation ends, the view is set to
        // exactly 0 or 1.
        view.setAlpha(alpha < 1 ? 1f : .1f);

        Animation animation = AnimationUtils.loadAnimation(view.getContext(), alpha < 1 ? R.anim.fadeout : R.anim.fadein);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setAlpha(alpha);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * InteractiveLayerFrontView ignores touches while this is true.
     */
    public static boolean isAnimating() {
        return animating;
    }

    public static void resetAnimation() {
        // Clears only the flag; an animation still running is left as it is.
        animating = false;
    }
}
