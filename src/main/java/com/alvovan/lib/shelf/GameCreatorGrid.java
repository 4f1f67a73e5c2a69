/*
 * Adds a game-name field and photo delete/select handling to the drag-and-drop photo grid. setup
 * builds a vertical LinearLayout holding an EditText, and addGridToContainer places the grid in
 * that same layout. After each data change the grid is re-attached, cells without an observer get
 * the shared one, and delete buttons follow edit mode. The observer sends a cell's DELETE state to
 * a confirmation dialog and its SELECTED state to GameEdit. Both need setGameAction, and deletion
 * also needs setQuestionDialog.
 */
package com.alvovan.lib.shelf;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.shelf.GameCreatorGridAdapter.PhotoViewWrapper;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.UiHelper;
import com.alvovan.lib.views.NoCursorEditText;

import it.alvovan.creator.R;

import java.util.Observable;
import java.util.Observer;

/**
 * A vertical drag and drop grid.
 */
public class GameCreatorGrid extends VerticalDragDropGrid {

    private LinearLayout linearLayout;
    private EditText editText;
    private boolean editMode = false;


    private QuestionDialog questionDialog;

    public void setQuestionDialog(QuestionDialog questionDialog) {
        this.questionDialog = questionDialog;
    }

    private GameEdit gameEdit;

    /**
     * Shared by the cell wrappers. It ignores updates until setGameAction has been called, acts
     * only on MutablePhoto data, and ignores delete and select while the grid is disabled.
     */
    private Observer observer = new Observer() {
        @Override
        public void update(final Observable observable, Object data) {
            if (gameEdit == null)
                return;

            // The cast holds because updateObservers registers this observer only on
            // PhotoViewWrapper tags.
            PhotoViewWrapper reference = (PhotoViewWrapper) observable;

            if (data instanceof MutablePhoto) {

                switch (reference.currentState) {
                    case DELETE:
                        if (!isEnabled())
                            return;
                        showDialogForDeletingThisPhoto(data);

                        break;
                    case SELECTED:
                        if (!isEnabled())
                            return;
                        gameEdit.selectPhoto((MutablePhoto) data, reference.imageView);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public GameCreatorGrid(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public GameCreatorGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameCreatorGrid(Context context) {
        super(context);
    }

    @Override
    protected void setup() {
        setClipChildren(false);
        linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addView(linearLayout);

        // The field starts non-focusable, and the editor listener below makes it non-focusable
        // again once editing finishes.
        editText = new NoCursorEditText(getContext());
        editText.setBackgroundResource(R.drawable.edittext_modified_states);
        editText.setHint(getResources().getString(R.string.games_name));
        editText.setFocusable(false);
        editText.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) AppUtils.convertDpToPixel(300, getContext().getResources()), (int) AppUtils.convertDpToPixel(50, getContext().getResources()));
        params.leftMargin = (int) AppUtils.convertDpToPixel(10, getContext().getResources());
        params.topMargin = (int) AppUtils.convertDpToPixel(5, getContext().getResources());
        editText.setLayoutParams(params);
        // The field is added before super.setup runs, so a grid added to this layout later lands
        // below it.
        linearLayout.addView(editText);
        linearLayout.setClipChildren(false);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        super.setup();

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // KEYCODE_ENTER is passed as the action id, which is why the listener below accepts it as
        // well as IME_ACTION_DONE.
        editText.setImeActionLabel(getContext().getString(R.string.Done), KeyEvent.KEYCODE_ENTER);

        // On Done or Enter, the field drops focus, becomes non-focusable and hides the keyboard.
        // Returning false leaves the event unconsumed.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                editText.clearFocus();
                editText.setFocusable(false);
                UiHelper.hideKeyboard((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE), editText.getWindowToken());
            }
            return false;
        });
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
    }


    @Override
    protected void addGridToContainer() {
        linearLayout.addView(grid);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void notifyDataSetChanged() {
        // The grid is detached before the parent rebuild because Android rejects adding a view
        // that still has a parent.
        if (grid != null) {
            if (grid.getParent() == linearLayout) {
                linearLayout.removeView(grid);
            }
        }
        super.notifyDataSetChanged();
        addView(linearLayout);
        updateObservers();
        updateEditMode();
    }

    @Override
    public int getHeightForGrid() {
        return super.getHeightForGrid() - (int) AppUtils.convertDpToPixel(25, getContext().getResources());
    }

    /**
     * Applies the flag to existing cells at once; notifyDataSetChanged reapplies it to rebuilt
     * cells.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        updateEditMode();
    }

    /**
     * The delete button shows only in edit mode and never on the add-photo cell. INVISIBLE keeps
     * its layout space, so cells do not shift. Every child must carry a PhotoViewWrapper tag.
     */
    public void updateEditMode() {
        for (View view : grid.getChildren()) {
            PhotoViewWrapper wrapper = (PhotoViewWrapper) view.getTag();
            boolean visible = editMode && !wrapper.isAddPhotoView();
            wrapper.deleteView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Adds the observer only to wrappers that have none yet, so the repeated calls after each data
     * change do not register it twice.
     */
    public void updateObservers() {
        for (View view : grid.getChildren()) {
            PhotoViewWrapper wrapper = (PhotoViewWrapper) view.getTag();
            if (wrapper.countObservers() == 0) {
                wrapper.addObserver(observer);
            }
        }
    }


    /**
     * Implemented by the host: deletePhoto runs after the user confirms, and selectPhoto runs when
     * a cell reports SELECTED.
     */
    public interface GameEdit {
        void deletePhoto(MutablePhoto photo);

        void selectPhoto(MutablePhoto photo, View deletePhotoButton);
    }

    public void setGameAction(GameEdit activity) {
        gameEdit = activity;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Reuses the one dialog from setQuestionDialog, replacing its arguments and listener on each
     * call. Confirming deletes through gameEdit and rebuilds the grid. The context must be a
     * FragmentActivity for the cast.
     */
    private void showDialogForDeletingThisPhoto(Object data) {
        Bundle arguments = new Bundle();
        arguments.putString("title", getContext().getString(R.string.delete_photo));
        arguments.putString("question", getContext().getString(R.string.delete_this_photo));
        arguments.putString("positiveBtnText", getContext().getString(R.string.Delete));
        questionDialog.setArguments(arguments);
        questionDialog.setSelectionListener(new QuestionDialog.OnDialogSelectionListener() {
            @Override
            public void onPositiveSelection() {
                gameEdit.deletePhoto((MutablePhoto) data);
                notifyDataSetChanged();
            }

            @Override
            public void onNegativeSelection() {
            }
        });
        questionDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "QuestionDialog");
    }

    /**
     * Treats the last child as the add-photo cell and returns its image view, or null when the
     * grid has no children.
     */
    public View getAddPhotoView() {
        if (grid.getChildren().isEmpty()){
            return null;
        }
        return ((View) ((PhotoViewWrapper) grid.getChildren().get(grid.getChildren().size() - 1).getTag()).imageView);
    }
}
