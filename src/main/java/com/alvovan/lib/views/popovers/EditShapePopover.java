/*
 * Edits one shape of an activity in a popover: its audio clip, its tooltip text or, in text-input
 * mode, its accepted answers, and its link to another photo. showPopover builds the instance,
 * stores it and the shape state in static fields, wires the buttons and returns it. Record, play,
 * stop and delete are delegated to an EditShapeListener, which also reports whether audio is
 * playing or recording. The host drives the recording visuals back through
 * recordingAnimationStarted, recordingAnimationStopped and playStopped. Text edits reach the shape
 * only when the popover is about to dismiss, and the link changes through a nested LinksPopover.
 */
package com.alvovan.lib.views.popovers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.AppUtils;

import it.alvovan.creator.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class EditShapePopover extends PopoverView {

    /**
     * Static, as are shapeState and the text flag, so the static parseAnswers and getAnswersString
     * act on whichever popover showPopover created last, and a new popover replaces the previous
     * one's shape.
     */
    private static EditShapePopover mPopoverView;
    private ImageView playButton;
    private ImageView linkImageView;
    private ImageView recordButton;
    private ImageView recordIconButton;
    private TextView recordTimerTextView;
    private View recordView;
    private TextView recordTextView;
    private EditShapeListener listener;
    private List<MutablePhoto> links;
    private EditText tooltipEditText;
    /**
     * Each showPopover sets this to false, and the text watcher sets it to true. While it is
     * false, parseAnswers leaves the shape's stored answers untouched.
     */
    private static boolean mIsTextChanged;
    private static MutableShapeState shapeState;
    private static String mRawAnswers;

    public interface EditShapeListener {
        void textInputAnswerEntered(ShapeState currentShapeState);
        void startRecording(MutableShapeState shape);

        void stop(MutableShapeState shape);

        void startPlaying(MutableShapeState shape);

        void shapeDeleted();

        void shapeLinked();

        boolean isPlaying();

        boolean isRecording();
    }

    public EditShapePopover(Context context, int layout) {
        super(context, layout);
    }

    /**
     * One button serves as both play and stop, chosen by asking the listener. While audio plays or
     * records, the button is enabled and stops it. Otherwise it is enabled only when the shape has
     * audio, with a separate image for the disabled case. The record area is dimmed to half
     * opacity during playback, when the record button ignores taps.
     */
    private void updatePlayButtonState() {
        recordView.setAlpha(listener.isPlaying() ? 0.5f : 1.0f);
        if (listener.isPlaying() || listener.isRecording()) {
            playButton.setEnabled(true);
            playButton.setImageResource(R.drawable.stop_small);
            playButton.setOnClickListener(view -> {
                listener.stop(shapeState);
                updatePlayButtonState();
            });
        } else {
            boolean hasAudio = shapeState.hasAudio();
            playButton.setEnabled(hasAudio);
            playButton.setImageResource(hasAudio ? R.drawable.play_small : R.drawable.play_small_);
            playButton.setOnClickListener(view -> {
                listener.startPlaying(shapeState);
                // The button is rebuilt once more 500 ms later, on the calling thread's looper, so
                // it switches to stop once the listener reports playback.
                new Handler().postDelayed(() -> updatePlayButtonState(), 500);
            });
        }
    }

    /**
     * Called when recording starts. Outside touches stop dismissing the popover, the record label
     * is swapped for the timer, and the timer and icon run the same loaded record animation.
     */
    public void recordingAnimationStarted() {
        setDissmissOnTouch(false);

        updatePlayButtonState();
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.record_button);
        recordTimerTextView.startAnimation(animation);
        recordIconButton.startAnimation(animation);

        recordTextView.setVisibility(View.INVISIBLE);
        recordTimerTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses recordingAnimationStarted: outside touches dismiss again, the label replaces the
     * timer and both animations are cleared.
     */
    public void recordingAnimationStopped() {
        setDissmissOnTouch(true);
        updatePlayButtonState();
        recordTextView.setVisibility(View.VISIBLE);
        recordTimerTextView.setVisibility(View.INVISIBLE);
        recordTimerTextView.clearAnimation();
        recordIconButton.clearAnimation();
    }

    public void playStopped() {
        setDissmissOnTouch(true);
        updatePlayButtonState();
    }

    public TextView getRecordingTextView() {
        return recordTimerTextView;
    }

    /**
     * getLinkedPhoto is an index into links, where a negative value means no link, as
     * LinksPopover's -1 does. The thumbnail is taken at the screen density.
     */
    private void updateLinkView() {
        if (shapeState.getLinkedPhoto() >= 0) {
            linkImageView.setVisibility(View.VISIBLE);
            int density = getContext().getResources().getDisplayMetrics().densityDpi;
            Bitmap bitmap = links.get(shapeState.getLinkedPhoto()).getThumbImage(density);
            linkImageView.setImageBitmap(bitmap);
        } else {
            linkImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With the field null, the dismiss handler skips its stop and textInputAnswerEntered calls.
     */
    public void releaseListener() {
        listener = null;
    }


    /**
     * Splits the edited text on single commas, where a doubled comma stands for a literal comma
     * inside an answer, the encoding that getAnswersString produces. For "a, b,,c" the first comma
     * closes "a". The next comma is followed by another, so nothing splits there, and the second
     * of the pair is kept literally. The end of the text then closes "b,c", giving ["a", "b,c"].
     * Old answers are cleared only when the field is non-empty.
     */
    private static void parseAnswers() {
        if (!mIsTextChanged) return;
        mRawAnswers = mPopoverView.tooltipEditText.getText().toString();
        if (TextUtils.isEmpty(mRawAnswers)) return;
        shapeState.getShape().clearAnswers();
        mRawAnswers = mRawAnswers.trim();
        StringBuilder buffer = new StringBuilder();
        ArrayList<String> answers = new ArrayList<>();
        int cons = 0;

        for (int i = 0; i < mRawAnswers.length(); i++) {
            char c = mRawAnswers.charAt(i);
            if (c == ',') {
                // Counts consecutive commas, and any other character resets the count. Every comma
                // after the first in a run is kept as literal text.
                cons++;
                if (cons > 1) {
                    buffer.append(",");
                } else if (cons == 1) {
                    if ((i + 1) < mRawAnswers.length()) {
                        char nextChar = mRawAnswers.charAt(i + 1);
                        if (nextChar != ',') {
                            String answer = buffer.toString().trim();
                            // A blank item between commas is skipped rather than added, and the
                            // buffer keeps accumulating.
                            if (!TextUtils.isEmpty(answer)) {
                                answers.add(answer);
                                buffer = new StringBuilder();
                            }
                        }
                    }
                }
            } else {
                cons = 0;
                buffer.append(c);
            }

            // The final answer has no comma after it, so it is taken at the last character. A
            // trailing single comma therefore adds no extra item: "a," yields ["a"].
            if (i == mRawAnswers.length() - 1) {
                String answer = buffer.toString().trim();
                answers.add(answer);
            }
        }

        for (String answer : answers) {
            shapeState.getShape().addTextInputAnswer(answer);
        }
    }

    /**
     * Builds the editable text from the shape's answers by doubling every comma inside an answer
     * and joining answers with single commas, so ["a", "b,c"] becomes "a,b,,c" and parseAnswers
     * can split it back. Returns null when the shape has no answer list, so the caller falls back
     * to a default string.
     */
    private static  String getAnswersString()
    {
        ArrayList<String> answers = shapeState.getShape().getTextInputAnswers();
        if (answers == null) return null;

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < answers.size(); i++)
        {
            String a = answers.get(i);
            StringBuilder buffer = new StringBuilder();

            for (int j = 0; j < a.length(); j++)
            {
                char ch = a.charAt(j);
                buffer.append(ch);
                if (ch == ',')
                    buffer.append(',');
            }

            builder.append(buffer.toString().trim());
            if (i != answers.size() - 1) builder.append(",");
            buffer = new StringBuilder();
        }

        return builder.toString();
    }

    public static EditShapePopover showPopover(final BaseActivity activity, ViewGroup viewGroup, Rect rect, final EditShapeListener listener, final MutableShapeState shapeState, final MutableActivityType activityType, final List<MutablePhoto> links) {
        mIsTextChanged = false;
        mPopoverView = new EditShapePopover(activity, R.layout.edit_shape_popover_layout);
        // The height in dp depends on screen size and mode. It is 105 or 122 in puzzle mode, where
        // the text field is hidden, and 275 or 310 otherwise, with the larger value on screens
        // above normal size.
        int height = !AppUtils.isScreenLargerThanNormal(activity.getResources().getConfiguration().screenLayout) ? (activityType.isPuzzleMode() ? 105 : 275) : (activityType.isPuzzleMode() ? 122 : 310);
        mPopoverView.setContentSizeForViewInPopover(new Point((int) AppUtils.convertDpToPixel(300, activity.getResources()), (int) AppUtils.convertDpToPixel(height, activity.getResources())));
        mPopoverView.showPopoverFromRectInViewGroup(viewGroup, rect, 15, true,-1,-1);
        mPopoverView.setDissmissOnTouch(true);
        // Must precede getAnswersString below, which reads this static field.
        EditShapePopover.shapeState = shapeState;
        mPopoverView.listener = listener;
        mPopoverView.links = links;

        //Delete
        mPopoverView.findViewById(R.id.delete_shape_button).setOnClickListener(view -> {
            // Deletion is refused while recording. On confirmation, any playback is stopped before
            // the shape is removed from the activity type and the listener is told.
            if (listener.isRecording()) {
                return;
            }
            AlertDialog dlg = new AlertDialog.Builder(activity)
                    .setCancelable(true)
                    .setTitle(activity.getString(R.string.delete_shape))
                    .setNegativeButton(activity.getString(R.string.Cancel), null)
                    .setPositiveButton(activity.getString(R.string.Delete), (dialogInterface, i) -> {
                        if (listener.isPlaying()) {
                            listener.stop(shapeState);
                        }
                        activityType.deleteShape(shapeState.getShape());
                        listener.shapeDeleted();
                        mPopoverView.dissmissPopover(true);
                    }).create();
            dlg.show();
        });

        //Jump to page
        mPopoverView.findViewById(R.id.jump_to_page).setVisibility(activityType.isInTextInputMode() ? View.GONE : View.VISIBLE);

        //Views
        mPopoverView.playButton = (ImageView) mPopoverView.findViewById(R.id.play_button);
        mPopoverView.recordButton = (ImageView) mPopoverView.findViewById(R.id.record_button);
        mPopoverView.recordIconButton = (ImageView) mPopoverView.findViewById(R.id.record_image_view);
        mPopoverView.linkImageView = (ImageView) mPopoverView.findViewById(R.id.jump_to_page_image_view);
        mPopoverView.recordTimerTextView = (TextView) mPopoverView.findViewById(R.id.record_timer_text_view);
        mPopoverView.recordView = mPopoverView.findViewById(R.id.record_layout);
        mPopoverView.tooltipEditText = (EditText) mPopoverView.findViewById(R.id.tooltip_edittext);
        mPopoverView.tooltipEditText.setHint(activityType.isInTextInputMode() ?  mPopoverView.getContext().getString(R.string.textinput_answers_field_hint)
                :  mPopoverView.getContext().getString(R.string.short_description_optional));
        mPopoverView.tooltipEditText.setVisibility(activityType.isPuzzleMode() ? View.GONE : View.VISIBLE);

        String text = "";
        // In text-input mode the field shows the encoded answers, or the text_input_answer string
        // when the shape has none. Other modes show the tooltip text.
        String answersString = (activityType.isInTextInputMode()) ?  mPopoverView.getContext().getString(R.string.text_input_answer) : mPopoverView.getContext().getString(R.string.short_description_optional);
        text = getAnswersString();
        if (text == null) text = answersString;

        mPopoverView.tooltipEditText.setText(!activityType.isInTextInputMode() ? shapeState.getShape().getTooltipText() : text);
        // The watcher is added after setText, so the initial text does not set mIsTextChanged.
        mPopoverView.tooltipEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mIsTextChanged = true;
            }
        });
        // Toggles recording through the listener, ignores taps during playback, and then rebuilds
        // the play button to match.
        mPopoverView.recordButton.setOnClickListener(view -> {
            if (listener.isPlaying()) {
                return;
            }
            if (listener.isRecording()) {
                listener.stop(shapeState);
            } else {
                listener.startRecording(shapeState);
            }
            mPopoverView.updatePlayButtonState();
        });
        mPopoverView.recordTextView = (TextView) mPopoverView.findViewById(R.id.record_text_view);

        mPopoverView.updateLinkView();

        //Jump to page
        View jumpToPage = mPopoverView.findViewById(R.id.jump_to_page);
        // This later setting is the one that applies: the link row shows only outside puzzle and
        // text-input modes.
        jumpToPage.setVisibility((activityType.isPuzzleMode()  || activityType.isInTextInputMode()) ? View.GONE : View.VISIBLE);
        jumpToPage.setOnClickListener(view -> {
            final LinksPopover popover = LinksPopover.showPopover(activity, viewGroup, view, links, shapeState.getLinkedPhoto());
            popover.setDelegate(new PopoverViewDelegate() {
                @Override
                public void popoverViewWillShow(PopoverView popoverView) {

                }

                @Override
                public void popoverViewDidShow(PopoverView popoverView) {

                }

                @Override
                public void popoverViewWillDismiss(PopoverView popoverView) {

                }

                @Override
                public void popoverViewDidDismiss(PopoverView popoverView) {
                    // The links popover's selection is written to the shape, including -1 after
                    // its delete button. shapeLinked fires only when the index changed, and the
                    // thumbnail refreshes either way.
                    int oldLink = shapeState.getShape().getLinkedPhoto();
                    shapeState.getShape().setLinkedPhoto(popover.getSelectedPhotoIndex());
                    if (oldLink != popover.getSelectedPhotoIndex()) {
                        listener.shapeLinked();
                    }
                    mPopoverView.updateLinkView();
                }
            });
        });

        mPopoverView.updatePlayButtonState();

        mPopoverView.setDelegate(new PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView popoverView) {

            }

            @Override
            public void popoverViewDidShow(PopoverView popoverView) {

            }

            @Override
            public void popoverViewWillDismiss(PopoverView popoverView) {
                // Before dismissal, any audio is stopped and the field is committed. In text-input
                // mode, an empty field clears all answers and a non-empty one is reparsed if
                // edited, and both cases notify textInputAnswerEntered. Other modes store the text
                // as the tooltip.
                if (listener != null) {
                    listener.stop(shapeState);
                }
                String s = mPopoverView.tooltipEditText.getText().toString();
                if (activityType.isInTextInputMode()) {
                    if (TextUtils.isEmpty(s)) {
                        shapeState.getShape().clearAnswers();
                        if (listener != null && shapeState != null) {
                            listener.textInputAnswerEntered(shapeState);
                        }
                    } else {
                        parseAnswers();
                        if (listener != null && shapeState != null) {
                            listener.textInputAnswerEntered(shapeState);
                        }
                    }
                }
                else shapeState.setTooltipText(s);
            }

            @Override
            public void popoverViewDidDismiss(PopoverView popoverView) {

            }
        });

        return mPopoverView;
    }

}
