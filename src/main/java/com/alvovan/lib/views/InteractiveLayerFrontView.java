/*
 * A FrameLayout overlay that receives touches and hit-tests them against the interactive layers
 * registered with it. A touch is ignored when touches are disabled or a fade is running. Otherwise
 * each layer's transform is inverted to map the point into the drawable's space. On ACTION_DOWN,
 * one hit layer is chosen and handed to InteractiveLayerNew.processTouch, with this view as the
 * listener that plays its sound. The view owns at most one AudioPlayer, whose finish or error
 * marks the layer's media as completed. isTapToContinuePossible reports whether every interactive
 * layer has reached its end state. A Soundboard can read whether the last touch hit any layer.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.newdrawing.shapes.drawers.Soundboard;
import com.alvovan.lib.repository.model.Layer;
import com.alvovan.lib.utils.LogUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class InteractiveLayerFrontView extends FrameLayout implements InteractiveLayerNew.PlaySoundListener {
    /**
     * Values for LayerInfo direction fields. A direction of 0 means the layer has not been picked
     * in the current cycle.
     */
    final int FORWARD_DIR = 1;
    final int REVERSE_ORDER = 2;

    /**
     * Copy-on-write, so iterating during touches is not disturbed by addLayer or clear.
     */
    private CopyOnWriteArrayList<LayerInfo> layers = new CopyOnWriteArrayList<>();
    private boolean disableTouches;
    private AudioPlayer audioplayer;
    /**
     * Reset on each touch that gets past the disabled and animating checks, and read by the
     * Soundboard through setSoundboardControl.
     */
    private boolean interactiveHitted;

    public InteractiveLayerFrontView(@NonNull Context context) {
        super(context);
        setOnTouchListener((view, event) -> processLayerTouch(event));
    }

    @Override
    public void playSound(Layer layer) {

        String layerSound = layer.getInteractiveLayerSound();
        if (layerSound != null && !layerSound.isEmpty()) {
            // A call while a sound is playing is dropped rather than queued or restarted.
            if (audioplayer == null) {
                int index = layer.getFilename().lastIndexOf("/") + 1;
                String mp3name = layer.getFilename().substring(0, index) + layerSound;

                audioplayer = AudioPlayer.create(new AudioPlayer.AudioUtilsListener() {

                    @Override
                    public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
                        // Both callbacks mark the media as completed, so a failed sound still lets
                        // isTapToContinuePossible return true.
                        layer.setMediaCompletedOnce();
                        audioplayer = null;
                    }

                    @Override
                    public void onMediaPlayerError(AudioPlayer audioPlayer, Exception e) {
                        layer.setMediaCompletedOnce();
                        audioplayer = null;
                    }
                });
                audioplayer.playSound(mp3name);
            }

        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Releases the current player and forgets all layers, so later addLayer calls start from
        // an empty list.
        if (audioplayer != null) {
            audioplayer.finilize();
            audioplayer = null;
        }
        layers.clear();
    }

    public void addLayer(Layer layer) {
        if (!layer.isInteractiveLayer()) return;
        // Layers are deduplicated by filename; a second layer with the same file is ignored.
        for (LayerInfo layerInfo : layers) {
            if (layerInfo.layer.getFilename().equals(layer.getFilename())) return;
        }
        layers.add(new LayerInfo(layer));
    }

    private boolean processLayerTouch(MotionEvent event) {
        // Disabled touches are consumed; during a fade they pass through. Both exits keep the
        // previous interactiveHitted.
        if (disableTouches) return true;
        if (InteractiveLayer.isAnimating()) return false;


        interactiveHitted = false;

        ArrayList<LayerInfo> touchedLayers = new ArrayList<>();
        for (LayerInfo layerInfo : layers) {
            if (layerInfo.layer.getImageView() == null) continue;
            if (pointInsideMatrix(event.getX(), event.getY(), layerInfo.layer)) {
                interactiveHitted = true;
                touchedLayers.add(layerInfo);
            }
        }

        // Moves and ups over a layer are consumed but change nothing; only ACTION_DOWN picks a
        // layer.
        if (touchedLayers.size() == 0) return false;
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        return detectLayerToChange(touchedLayers);

    }

    private boolean detectLayerToChange(ArrayList<LayerInfo> layersHitted) {
        if (layersHitted.size() < 1) return false;
        // With several overlapping layers, each tap picks a different one. Forward order goes from
        // order 100 down to 1, reverse from 0 up to 99, and the first layer not yet picked in the
        // current cycle is chosen.
        if (layersHitted.size() == 1) return processLayerAnimation(layersHitted.get(0));
        boolean changeToSecondImage = true;
        int firstLayerDirection = layersHitted.get(0).lastDirection;
        boolean allWithTheSameDirection = true;
        // Compares each layer's current pick direction with the first layer's cycle direction.
        // They all match only once every hit layer has been picked in this cycle.
        for (LayerInfo layerInfo : layersHitted) {
            if (layerInfo.direction != firstLayerDirection) {
                allWithTheSameDirection = false;
                break;
            }
        }
        if (!allWithTheSameDirection) {
            for (LayerInfo layerInfo : layersHitted) {
                // During an unfinished cycle, a fully visible hard-linked view keeps the cycle
                // going; with none visible, a new cycle starts.
                if (layerInfo.layer.getImageviewHardlink() != null) {
                    if (layerInfo.layer.getImageviewHardlink().getAlpha() == 1) {
                        changeToSecondImage = false;
                        break;
                    }
                }
            }


        }

        // reverse the cycling direction and reset all hit layers
        if (changeToSecondImage) {
            // Example: layers of order 5 and 3, both already picked forward. They all match, so
            // the direction flips to reverse and both reset to 0. The reverse scan then picks
            // order 3 first.
            firstLayerDirection = firstLayerDirection == FORWARD_DIR ? REVERSE_ORDER : FORWARD_DIR;
            for (LayerInfo layerInfo : layersHitted) {
                layerInfo.direction = 0;
                layerInfo.lastDirection = firstLayerDirection;
            }

        }


        if (firstLayerDirection == FORWARD_DIR) {
            for (int i = 100; i > 0; i--) {
                for (LayerInfo layerInfo : layersHitted) {
                    if (layerInfo.layer.getOrder() == i) {
                        if (layerInfo.direction == 0) {
                            layerInfo.direction = firstLayerDirection;
                            return processLayerAnimation(layerInfo);

                        }
                    }
                }
            }
        }else {
            for (int i=0;i<100;i++){
                for (LayerInfo layerInfo:layersHitted){
                    if(layerInfo.layer.getOrder()==i){
                        if(layerInfo.direction==0){
                            layerInfo.direction=firstLayerDirection;
                                return processLayerAnimation(layerInfo);
                        }
                    }
                }
            }
        }
        // Reached when no unpicked layer has an order inside the scanned range.
        return false;
    }

    public boolean isTapToContinuePossible() {
        if (layers == null || layers.isEmpty()) return true;
        for (LayerInfo layerInfo : layers) {
            Layer layer = layerInfo.layer;
            if (layer == null) continue;
            if (!layer.isInteractiveLayer()) continue;
           // An interactive layer allows continuing only after it has been tapped with toggle-show
           // false, and both its animation and its media have completed once. Any one layer
           // failing gives false.
           boolean interactiveReason = (layer.isToggledOnce()&& layer.getInteractiveToggleShow()!=null&&!layer.getInteractiveToggleShow());
           if(!interactiveReason) return false;

            if(!(layer.isAnimationCompletedOnce()&&layer.isMediaCompletedOnce())) {
                return false;
            }

        }
        return true;
    }

    private boolean processLayerAnimation(LayerInfo layerInfo) {
        boolean audioPlaying = audioplayer != null && audioplayer.isPlaying();
        // The current playing state is passed on so the sound can be skipped during playback.
        boolean playAudio =InteractiveLayerNew.processTouch(layerInfo.layer,audioPlaying,this);
        Boolean hideHint = layerInfo.layer.isSoundHideHints();
        // processTouch's result becomes the touch result only for layers whose sound hides hints;
        // for every other layer the touch is not consumed.
        if(hideHint!=null&&hideHint){
            return playAudio;
        }
        return false;

    }

    private boolean pointInsideMatrix(float x, float y, Layer layer) {

        ImageView view = layer.getImageView();
        Matrix matrix = new Matrix();
        matrix.reset();

        Matrix transformMatrix = new Matrix(layer.getTransform());

        // If the transform cannot be inverted, matrix stays the identity and the raw touch point
        // is tested.
        transformMatrix.invert(matrix);


        float[] pt = {x, y};

        // Example: a transform that translates by (100, 50) maps touch (130, 70) to (30, 20),
        // which lies inside drawable bounds (0, 0, 200, 200).
        matrix.mapPoints(pt);


        if (view.getDrawable() == null) return false;
        Rect bounds = view.getDrawable().getBounds();
        return bounds.contains((int) pt[0], (int) pt[1]);
    }

    public void setSoundboardControl(Soundboard soundboard) {
        soundboard.setSoundboardControl(() -> interactiveHitted);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only logs; the FrameLayout's enabled state is not changed.
        LogUtils.log("IL setEnabled " + enabled);

    }

    public void disableTouches(boolean disable) {
        disableTouches = disable;

    }


    /**
     * Tracks a layer's place in the overlap cycle. lastDirection is the cycle's order, and
     * direction is nonzero once the layer has been picked in that cycle.
     */
    class LayerInfo {
        Layer layer;
        int direction;
        int lastDirection;

        public LayerInfo(Layer layer) {
            this.layer = layer;
            this.direction = 0;
            this.lastDirection = FORWARD_DIR;

        }

    }
}
