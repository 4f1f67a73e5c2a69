/*
 * Collects publishing details for a game (name, description, category, age, language and two
 * checkboxes) and sends them to the server through UploadCenter. onCreateDialog builds the form,
 * setViews copies the game out of the fragment arguments and wires each field, and option lists
 * are read from PublishOptionsManager. Each option button keeps its chosen IDTitle in its view
 * tag, and the upload callbacks read ids from those tags. The save button either starts a purchase
 * through the host activity or calls saveOrUpdateGame, which chooses a full repackage-and-upload
 * or a metadata-only upload. While the dialog is shown, it takes purchase events from the shared
 * EventBus and hands them back to the host when its view is destroyed.
 */
package com.alvovan.lib.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvovan.lib.activities.IPurchasesUtilsInterface;
import com.alvovan.lib.common.ColorArt;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.purchase.events.AlreadyPurchasedItemEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.purchase.events.PremiumGameSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PrivateUploadSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PurchaseErrorEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.UploadedRequestData;
import com.alvovan.lib.utils.PublishOptionsManager;
import com.alvovan.lib.utils.UiHelper;
import com.alvovan.lib.views.ProgressWheel;

import de.greenrobot.event.EventBus;

import it.alvovan.creator.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaveGameDialog extends DialogFragment {

    private final static String TAG = "SaveGameDialog";
    /**
     * Bundle key under which newInstance stores the game and setViews reads it back.
     */
    private final static String MUTABLE_GAME = "game";

    /**
     * Tag placed on option buttons that are hidden because publish options are missing, so the
     * upload callbacks can still read an id from the tag; in that case -1 is sent as the language,
     * age or category id.
     */
    private final static PublishOptionsResponse.IDTitle EMPTY_TITLE = new PublishOptionsResponse.IDTitle() {{
        id = -1;
        title = "";
        description = "";
    }};

    private View mRootView;
    private ProgressDialog mProgressDialog;
    private UiHelper mUiHelper;

    /**
     * Starts as SAVE and is changed only by setType. setViewsWithGameInfo returns before calling
     * setType when no cover image is found, so such a game is always handled as SAVE.
     */
    private Type mType = Type.SAVE;

    /**
     * The game being edited; updateGameData and the option pickers write the form values into it.
     */
    private MutableGame mMutableGame;
    private CheckBox mIsPrivateUploadCheckbox;
    private CheckBox mIsEditableCheckbox;
    private EditText mAlbumNameEditText;
    private EditText descriptionEditText;
    private ProgressWheel mProgressWheel;
    private Button mSaveButton;
    private ImageView mCoverImageView;
    private View progressView;

    private Button ageButton;
    private Button languageButton;

    private Button mSkillsButton;

    /**
     * Set only when the host activity implements the interface, and cleared in onDetach, so every
     * use is null-checked.
     */
    private IPurchasesUtilsInterface mPurchaseInterface;
    /**
     * Non-null only between initEventBus and releaseEventBus, and releaseEventBus uses it as its
     * "registered" flag.
     */
    private EventBus mEventBus;

    /**
     * setViews also accepts a plain Game stored under the same key and wraps it in a MutableGame.
     */
    public static SaveGameDialog newInstance(MutableGame mutableGame) {
        SaveGameDialog frag = new SaveGameDialog();
        Bundle args = new Bundle();
        args.putParcelable(MUTABLE_GAME, mutableGame);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IPurchasesUtilsInterface) {
            mPurchaseInterface = (IPurchasesUtilsInterface) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mPurchaseInterface = null;
    }

    /**
     * The UiHelper must exist before setViews, because the button setup methods call
     * makeButtonSelectable on it. initEventBus can use mPurchaseInterface because onAttach runs
     * before onCreateDialog in the fragment lifecycle.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        mRootView = getActivity().getLayoutInflater().inflate(
                R.layout.new_save_game_dialog, null);

        mUiHelper = new UiHelper();

        setViews(mRootView);

        builder.setView(mRootView);

        initEventBus();

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Pairs with initEventBus in onCreateDialog, so each dialog view registers once and
        // releases once.
        super.onDestroyView();
        releaseEventBus();
    }

    /**
     * mMutableGame has to be set first, because the age and language setup read its metaInfo.
     * setViewsWithGameInfo runs last, because it fills the name, description and cover views that
     * are looked up above it.
     */
    private void setViews(View rootView) {
        Parcelable p = getArguments().getParcelable(MUTABLE_GAME);
        if (!(p instanceof MutableGame)) {
            mMutableGame = MutableGame.gameWithGame((Game) p);
        } else {
            mMutableGame = getArguments().getParcelable(MUTABLE_GAME);
        }

        setupAgeButton(rootView);
        setupLanguageButton(rootView);
        setupSaveButton(rootView);
        setupSkillsButton(rootView);
        setupProgressView(rootView);

        mIsPrivateUploadCheckbox = (CheckBox) rootView.findViewById(R.id.public_check_box); //TODO: change checkbox name to private
        mIsEditableCheckbox = (CheckBox) rootView.findViewById(R.id.editable_check_box);
        descriptionEditText = (EditText) rootView.findViewById(R.id.description_edit_text);
        descriptionEditText.setTextColor(Color.BLACK);
        mAlbumNameEditText = (EditText) rootView.findViewById(R.id.albumName);

        final SaveGameDialog dialog = this;
        // When the name field gains focus while it still holds a generated name, all of its text
        // is selected so that typing replaces it. For example, "Game 3" is selected in full, but
        // "My quiz" is not.
        mAlbumNameEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (dialog.isDefaultName(dialog.mAlbumNameEditText.getText().toString())) {
                    dialog.mAlbumNameEditText.setSelectAllOnFocus(true);
                    dialog.mAlbumNameEditText.selectAll();
                }
            }
        });

        // The keyboard action key shows the save label, but the listener only hides the keyboard.
        // Returning true consumes the action, so no newline is inserted and nothing is saved.
        descriptionEditText.setImeActionLabel(getString(R.string.save_label), KeyEvent.KEYCODE_ENTER);
        // Turning horizontal scrolling off lets a long description wrap onto more lines instead of
        // scrolling sideways.
        descriptionEditText.setHorizontallyScrolling(false);
        descriptionEditText.setOnEditorActionListener((v, actionId, event) -> {
            mUiHelper.hideKeyboard(
                    (InputMethodManager) descriptionEditText
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE),
                    descriptionEditText.getWindowToken());
            return true;
        });

        mCoverImageView = (ImageView) rootView
                .findViewById(R.id.book_cover_image_view);

        setViewsWithGameInfo(); //TODO: fill all relevant field from game data
    }

    /**
     * The cover is the thumbnail of the first ready photo in the super album, scaled for the
     * screen density. When the game, album, photo list or first photo is missing, the method
     * returns early. In that case the name field keeps its default colours, mType stays SAVE, and
     * the name and description are not filled in.
     */
    private void setViewsWithGameInfo() {
        int densityDpi = getActivity().getResources().getDisplayMetrics().densityDpi;

        Bitmap coverImage = null;
        if (mMutableGame != null) {
            if (mMutableGame.getSuperAlbum() != null) {
                if (mMutableGame.getSuperAlbum().getReadyPhotos() != null) {
                    if (!mMutableGame.getSuperAlbum().getReadyPhotos().isEmpty() && mMutableGame.getSuperAlbum().getReadyPhotos().get(0) != null) {
                        coverImage = mMutableGame.getSuperAlbum().getReadyPhotos().get(0).getThumbImage(densityDpi);
                    }
                }
            }
        }
        if (coverImage == null) {
            return;
        }
        mCoverImageView.setImageBitmap(coverImage);
        if (coverImage == null) {
            dismissAllowingStateLoss();
        }

        // ColorArt derives a background colour and a primary colour from the cover bitmap. They
        // become the name field's background and text colour, so the field matches the cover.
        ColorArt colorArt = new ColorArt(coverImage);
        mAlbumNameEditText.setBackgroundColor(colorArt.getBackgroundColor());
        mAlbumNameEditText.setTextColor(colorArt.getPrimaryColor());

        // setType also sets the button label and the name field, and for UPDATE it fills in the
        // full description.
        setType();

        // This runs after setType, so for an UPDATE a non-null metaInfo.description replaces the
        // full description that setUiElements just put in the field. For example, if
        // metaInfo.description is "Quiz about rivers", the field shows that text.
        String description = mMutableGame.metaInfo.description;
        if (description != null) {
            descriptionEditText.setText(description);
        }

    }

    /**
     * A game with no storePk has never been stored on the server, so it is saved; any storePk
     * means an update.
     */
    private void setType() {
        if (mMutableGame.metaInfo.storePk == null) {
            mType = Type.SAVE;
        } else {
            mType = Type.UPDATE;
        }
        setUiElements();
    }

    private void setUiElements() {

        // This is the same save_button view held in mSaveButton; only its label changes here.
        Button mSaveGameBtn = (Button) mRootView.findViewById(R.id.save_button);
        switch (mType) {

            case SAVE:
                mSaveGameBtn.setText(getResources().getString(R.string.save_game));
                break;
            case UPDATE:
                mSaveGameBtn.setText(getResources().getString(R.string.update_game));
                descriptionEditText.setText(mMutableGame.getFullDescription());
                break;
        }
        // Any exception while reading the album name is printed, and the name field keeps whatever
        // it already held.
        try {
            mAlbumNameEditText.setText(mMutableGame.getSuperAlbum().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before any progress method, since setProgressStatus, showProgress and hideProgress
     * all use these views without checks.
     */
    private void setupProgressView(View view) {
        progressView = view.findViewById(R.id.progress_view);
        mProgressWheel = (ProgressWheel) progressView.findViewById(R.id.pw_spinner);
    }

    /**
     * True only for text of at least five characters whose first five are "Game ". For example,
     * "Game 12" gives true, while "Game" (four characters) and "Gamer" give false.
     */
    private boolean isDefaultName(String name) {
        return !TextUtils.isEmpty(name) && name.length() >= 5 && name.substring(0, 5).equals("Game ");
    }

    /**
     * The first category shown is the one the server flags with default_param, not the game's
     * stored category. If no category is flagged, the default title is null, no entry matches it,
     * and index 0 is used. So categories must have at least one entry whenever it is non-null.
     */
    private void setupSkillsButton(View root) {

        mSkillsButton = (Button) root.findViewById(R.id.skills_button);
        PublishOptionsResponse.Data publishData = getPublishResponseData();
        if (publishData != null && publishData.categories != null) {

            mUiHelper.makeButtonSelectable(mSkillsButton);

            String categoryFromPlistFile = getPublishOptionsDefaulte();
            int index = getPublishOptionsIndexByTitle(categoryFromPlistFile, publishData.categories);
            mSkillsButton.setTag(publishData.categories.get(index));
            mSkillsButton.setText(((PublishOptionsResponse.IDTitle) mSkillsButton.getTag()).title);

            final SaveGameDialog dialog = this;
            // The category list is read again when the button is clicked. A choice stores its
            // title in metaInfo.category and its IDTitle in the button tag, and the upload reads
            // catId from that tag.
            mSkillsButton.setOnClickListener(v -> {
                List<PublishOptionsResponse.IDTitle> list = PublishOptionsManager.getPublishOptions().data.categories;
                ArrayList<String> items = getValues(list);

                SingleChoiceDialog categoryDialog = SingleChoiceDialog.newInstance(getString(R.string.please_select_a_category),
                        items, selectedSkill -> {
                            mSkillsButton.setText(selectedSkill);
                            mSkillsButton.setTag(getPublishOptionsByTitle(selectedSkill, list));
                            mMutableGame.metaInfo.category = selectedSkill;
                        });
                categoryDialog.show(dialog.getActivity().getSupportFragmentManager(), "SingleChoiceDialog");
            });

        } else {
            // A hidden button still gets a tag, so the upload code can read an id from it without
            // a null check.
            mSkillsButton.setVisibility(View.INVISIBLE);
            mSkillsButton.setTag(EMPTY_TITLE);
        }
    }

    /**
     * Keeps the order of the list, so the titles the picker shows line up one-to-one with the
     * IDTitle entries.
     */
    private ArrayList<String> getValues(List<PublishOptionsResponse.IDTitle> list) {
        ArrayList<String> items = new ArrayList();
        for (PublishOptionsResponse.IDTitle idtitle : list) {
            items.add(idtitle.getTitle());
        }
        return items;
    }

    /**
     * Returns the first entry whose title equals the given one exactly (case matters), or null
     * when none does.
     */
    private PublishOptionsResponse.IDTitle getPublishOptionsByTitle(String selectedSkill, List<PublishOptionsResponse.IDTitle> list) {
        for (PublishOptionsResponse.IDTitle item : list) {
            if (item.title.equals(selectedSkill)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the title of the first entry flagged default_param, or null when none is flagged. It
     * assumes the publish options and their data are present, which setupSkillsButton checks
     * before calling it.
     */
    private String getPublishOptionsDefaulte() {
        List<PublishOptionsResponse.IDTitle> list = PublishOptionsManager.getPublishOptions().data.categories;
        for (PublishOptionsResponse.IDTitle item : list) {
            if (item.default_param) {
                return item.getTitle();
            }
        }
        return null;
    }

    /**
     * Falls back to index 0 when nothing matches, so an unknown or null title selects the first
     * entry. For example, "Spanish" searched in [English, French] gives 0, which is English.
     */
    private int getPublishOptionsIndexByTitle(String title, List<PublishOptionsResponse.IDTitle> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).title.equals(title)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The first age shown is the game's stored age when it matches an entry, and otherwise the
     * first age group.
     */
    private void setupAgeButton(View root) {
        ageButton = (Button) root.findViewById(R.id.age_button);

        PublishOptionsResponse.Data publishData = getPublishResponseData();

        if (publishData != null && publishData.age_groups != null) {

            mUiHelper.makeButtonSelectable(ageButton);

            // The index is 0 when metaInfo.age is null, and also when
            // getPublishOptionsIndexByTitle finds no matching title.
            int age = 0;
            if (mMutableGame.metaInfo.age != null) {
                age = getPublishOptionsIndexByTitle(mMutableGame.metaInfo.age, publishData.age_groups);
            }
            ageButton.setTag(publishData.age_groups.get(age));
            ageButton.setText(((PublishOptionsResponse.IDTitle) ageButton.getTag()).title);

            final SaveGameDialog dialog = this;
            ageButton.setOnClickListener(v -> {
                List<PublishOptionsResponse.IDTitle> list = PublishOptionsManager.getPublishOptions().data.age_groups;
                ArrayList<String> items = getValues(list);

                // The chosen title goes both into metaInfo.age and, as an IDTitle, into the tag
                // that supplies ageId at upload.
                SingleChoiceDialog ageDialog = SingleChoiceDialog.newInstance(getString(R.string.Age),
                        items, selectedAge -> {
                            ageButton.setText(selectedAge);
                            ageButton.setTag(getPublishOptionsByTitle(selectedAge, list));
                            mMutableGame.metaInfo.age = selectedAge;
                        });
                ageDialog.show(dialog.getActivity().getSupportFragmentManager(), "SingleChoiceDialog");
            });
        } else {
            ageButton.setVisibility(View.INVISIBLE);
            ageButton.setTag(EMPTY_TITLE);
            Log.e(TAG, "ageButton disabled, publishData or age_groups are null");
        }
    }

    /**
     * Returns null when the response is missing or when its data is missing, and logs which of the
     * two it was.
     */
    private PublishOptionsResponse.Data getPublishResponseData() {
        PublishOptionsResponse response = PublishOptionsManager.getPublishOptions();
        if (response == null) {
            Log.e(TAG, "PublishOptionsResponse is null");
            return null;
        }
        if (response.data == null) {
            Log.e(TAG, "PublishOptionsResponse.Data is null");
        }
        return response.data;
    }

    /**
     * Works like the age button: the stored language is selected if it matches, otherwise the
     * first language.
     */
    private void setupLanguageButton(View root) {
        languageButton = (Button) root.findViewById(R.id.language_button);
        PublishOptionsResponse.Data publishData = getPublishResponseData();
        if (publishData != null && publishData.languages != null) {
            mUiHelper.makeButtonSelectable(languageButton);

            if (publishData != null && publishData.languages != null) {
                int lang = 0;
                if (mMutableGame.metaInfo.language != null) {
                    lang = getPublishOptionsIndexByTitle(mMutableGame.metaInfo.language, publishData.languages);
                }
                languageButton.setTag(publishData.languages.get(lang));
            }
            languageButton.setText(((PublishOptionsResponse.IDTitle) languageButton.getTag()).title);

            final SaveGameDialog dialog = this;
            // The click reads the options again through getPublishResponseData and shows a short
            // error toast instead of the picker if the languages are gone.
            languageButton.setOnClickListener(v -> {
                PublishOptionsResponse.Data data = getPublishResponseData();
                if (data != null && data.languages != null) {
                    List<PublishOptionsResponse.IDTitle> list = data.languages;
                    ArrayList<String> items = getValues(list);

                    SingleChoiceDialog languageDialog = SingleChoiceDialog.newInstance(getString(R.string.Language),
                            items, selectedLanguage -> {
                                languageButton.setText(selectedLanguage);
                                languageButton.setTag(getPublishOptionsByTitle(selectedLanguage, list));
                                mMutableGame.metaInfo.language = selectedLanguage;
                            });
                    languageDialog.show(dialog.getActivity().getSupportFragmentManager(), "SingleChoiceDialog");
                } else {
                    Toast.makeText(getContext(), "Error: no languages", Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            languageButton.setVisibility(View.INVISIBLE);
            languageButton.setTag(EMPTY_TITLE);
            Log.e(TAG, "languageButton disabled, publishData or languages are null");
        }
    }

    /**
     * If mIsPrivateUploadCheckbox is unchecked and the user lacks private-upload permission, the
     * click starts a purchase instead of saving, and the result comes back as an event in
     * onEventMainThread. Without a purchase interface the click goes straight to saveOrUpdateGame.
     */
    private void setupSaveButton(View root) {
        mSaveButton = (Button) root.findViewById(R.id.save_button);

        mUiHelper.makeButtonSelectable(mSaveButton);

        final SaveGameDialog dialog = this;
        mSaveButton.setOnClickListener(view -> {
            if (!dialog.mIsPrivateUploadCheckbox.isChecked() && !LoginManager.getInstance().isUserHasPermissionsForPrivateUpload()) {
                if (dialog.mPurchaseInterface != null) {
                    dialog.mPurchaseInterface.initiatePrivateUploadPurchase();
                    return;
                }
            }
            saveOrUpdateGame();
        });
    }

    /**
     * Shared entry point for the save button and for a completed purchase. It dispatches on the
     * mType chosen by setType.
     */
    public void saveOrUpdateGame() {
        switch (mType) {
            case SAVE:
                ttbPlusMetaDataUpload();
                break;
            case UPDATE:
                // SAVE always repackages. UPDATE repackages only when the album was never uploaded
                // or was modified after its last upload. Otherwise only metadata is sent. The test
                // uses a strict after(), so equal dates take the metadata path. A successful upload
                // stamps the upload date, so an update with no later edits goes metadata-only.
                if (mMutableGame.getAlbum().getUploadDate() == null || (mMutableGame.getAlbum().getModifiedDate() != null && mMutableGame.getAlbum().getModifiedDate().after(mMutableGame.getAlbum().getUploadDate()))) {
                    ttbPlusMetaDataUpload();
                } else {
                    metaDataUpload();
                }
                break;
        }
    }

    /**
     * Unregisters the host activity's purchase listener first, so purchase results are delivered
     * here rather than there. The isRegistered check stops a second onCreateDialog from
     * registering the same fragment twice.
     */
    private void initEventBus() {
        if (mPurchaseInterface != null) {
            mPurchaseInterface.unregisterPurchasesEventListener();
        }

        mEventBus = EventBus.getDefault();
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
    }

    /**
     * Does nothing when mEventBus is already null, so calling it twice is harmless. It hands
     * purchase events back to the host through registerEventBus.
     */
    private void releaseEventBus() {
        if (mEventBus != null) {
            if (mEventBus.isRegistered(this)) {
                mEventBus.unregister(this);
            }
            mEventBus = null;
            if (mPurchaseInterface != null) {
                mPurchaseInterface.registerEventBus();
            }
        }
    }

    /**
     * EventBus delivers to methods named onEventMainThread on the main thread, and the Object
     * parameter receives every posted event type. A subscription request disables Save and shows a
     * progress dialog until a success event continues the save or an error re-enables the button.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof DoSubscriptionEvent) {
            DoSubscriptionEvent doSubscriptionEvent = (DoSubscriptionEvent) event;
            mSaveButton.setEnabled(false);
            if (this.mPurchaseInterface != null) {
                this.mPurchaseInterface.purchasePrivateUploadSubscription(doSubscriptionEvent.getGameSKU());
            }
            showProgressDialog();
        } else if (event instanceof AlreadyPurchasedItemEvent) {
            handlePrivateUploadSuccessPurchase();
        } else if (event instanceof PrivateUploadSubscriptionPurchasedEvent ||
                event instanceof PremiumGameSubscriptionPurchasedEvent) {
            handlePrivateUploadSuccessPurchase();
        } else if (event instanceof PurchaseErrorEvent) {
            dismissProgressDialog();
            mSaveButton.setEnabled(true);
        }
    }

    /**
     * saveOrUpdateGame can stop early on validation with a toast. In every case the progress
     * dialog is then closed and Save is enabled again.
     */
    public void handlePrivateUploadSuccessPurchase() {
        saveOrUpdateGame();
        dismissProgressDialog();
        mSaveButton.setEnabled(true);
    }

    /**
     * Full path: the description must be non-empty, the category must not be the "uncategorised"
     * title (compared ignoring case), S3 credentials must be created, and the plist file must
     * exist. The game is then packaged with prepareGameForUpload, and the returned request is sent
     * with uploadGame.
     */
    private void ttbPlusMetaDataUpload() {
        if (descriptionEditText.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.please_provide_a_short_description_for_your_game), Toast.LENGTH_SHORT).show();
            return;
        }

        //TODO : check all relevant button data

        PublishOptionsResponse.IDTitle idTitle = (PublishOptionsResponse.IDTitle) mSkillsButton.getTag();
        if (getString(R.string.uncategorised).equalsIgnoreCase(idTitle.getTitle())) {
            Toast.makeText(getActivity(), getString(R.string.choose_category_message), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean result = UploadCenter.getInstance().createS3Credentials();
        if (!result) {
            Toast.makeText(getActivity(), getString(R.string.can_not_create_aws_credentials), Toast.LENGTH_SHORT).show();
            return;
        }

        // showProgress below sets the uploading label, which replaces this text until the first
        // onProgress arrives.
        setProgressStatus(getActivity().getString(R.string.packaging_game));

        // Name and description are written into the game before packaging, so the packaged game
        // reflects the form.
        updateGameData();

        // checkGameValidity already shows the error and closes the dialog, so only a return is
        // needed here.
        if (!checkGameValidity()) {
            return;
        }

        showProgress();

        UploadCenter.getInstance().prepareGameForUpload(mMutableGame, new UploadCenter.ProgressListener() {

            @Override
            public void onProgress(String[] progress) {
                // progress[0] is status text. An optional progress[1] is a percentage, multiplied
                // by 3.6 to get the wheel's 0–360 range; for example, "50" becomes 180.
                setProgressStatus(progress[0]);
                if (progress.length > 1) {
                    mProgressWheel.setProgress((int) (Integer.parseInt(progress[1]) * 3.6));
                }
            }

            @Override
            public void onDone(UploadedRequestData requestData) {
                // Callbacks can arrive after the fragment has detached; the result is then
                // dropped, because every step below needs the activity.
                if (getActivity() == null) {
                    return;
                }
                if (requestData.result) {
                    // The request is filled from the current form: the description updateGameData
                    // wrote into the game, ids from the three button tags (-1 for hidden buttons),
                    // and 1 or 0 for each checkbox.
                    requestData.description = mMutableGame.getFullDescription();
                    requestData.langId = ((PublishOptionsResponse.IDTitle) languageButton.getTag()).id;
                    requestData.ageId = ((PublishOptionsResponse.IDTitle) ageButton.getTag()).id;
                    requestData.catId = ((PublishOptionsResponse.IDTitle) mSkillsButton.getTag()).id;
                    requestData.pblic = mIsPrivateUploadCheckbox.isChecked() ? 1 : 0;
                    requestData.editable = mIsEditableCheckbox.isChecked() ? 1 : 0;

                    setProgressStatus(getActivity().getString(R.string.submitting_changes));

                    UploadCenter.getInstance().uploadGame(requestData, new UploadCenter.ProgressListener() {
                        @Override
                        public void onDone(UploadedRequestData data) {
                            if (getActivity() == null) {
                                return;
                            }
                            SaveGameDialog.this.hideProgress();
                            String something_went_wrong = getActivity().getString(R.string.something_went_wrong);
                            // A null submitResponse gets the generic message; a failed response
                            // shows the server's reason when it gives one.
                            if (data.submitResponse == null) {
                                Toast.makeText(getActivity(), something_went_wrong, Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "Uploading game metaDate failed" + requestData.title);
                            } else {
                                if (!data.submitResponse.isSuccess()) {
                                    if (data.submitResponse.getFailReason() != null) {
                                        something_went_wrong = data.submitResponse.getFailReason();
                                    }
                                    Log.e(TAG, "Uploading game metaDate error" + something_went_wrong + " " + requestData.title);
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), something_went_wrong, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // Records the album id returned by the server against this
                                    // game. The upload date is what the next UPDATE compares
                                    // against the modified date.
                                    mMutableGame.getAlbum().setUploadDate(new Date());
                                    Repository.getInstance().gameIsUploaded(mMutableGame, data.submitResponse.getAlbumId());
                                    Toast.makeText(getActivity(), getString(R.string.well_done), Toast.LENGTH_LONG).show();
                                    Log.d(TAG, "Uploading game metaDate done" + requestData.title);
                                    // Only a successful submit closes the dialog. The failure
                                    // branches just hide the overlay, so the form stays open and
                                    // the user can try again.
                                    dismissAllowingStateLoss();
                                }
                            }
                        }

                        @Override
                        public void onError(String message) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                            SaveGameDialog.this.hideProgress();
                        }

                        @Override
                        public void onProgress(String[] progress) {

                        }
                    });
                } else {
                    // When packaging fails, the overlay is hidden and the game is flagged
                    // editedButNotUploaded, which marks it as having local changes that are not on
                    // the server.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), requestData.failReason, Toast.LENGTH_SHORT).show();
                    }
                    SaveGameDialog.this.hideProgress();
                    mMutableGame.metaInfo.editedButNotUploaded = true;
                }
            }

            // An error while preparing closes the whole dialog, whereas an error while uploading
            // only hides the overlay.
            @Override
            public void onError(final String message) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Metadata-only path, used for an UPDATE whose album has no edits since the last upload. Only
     * a description is required; it skips the category, credentials and plist checks, and uses
     * prepareGame instead of prepareGameForUpload.
     */
    private void metaDataUpload() {
        String description = descriptionEditText.getText().toString();
        if (description == null || description.isEmpty()) {
            Toast.makeText(getActivity(), R.string.please_provide_a_short_description_for_your_game, Toast.LENGTH_SHORT).show();
            return;
        }

        setProgressStatus(getActivity().getString(R.string.packaging_game));

        updateGameData();

        showProgress();

        UploadCenter.getInstance().prepareGame(mMutableGame, new UploadCenter.ProgressListener() {
            @Override
            public void onProgress(String[] progress) {
                // Only status text arrives on this path; the wheel is not given a percentage and
                // just spins, as set for UPDATE in showProgress.
                setProgressStatus(progress[0]);
            }

            @Override
            public void onDone(final UploadedRequestData requestData) {
                if (getActivity() == null) {
                    return;
                }
                if (requestData.result) {
                    requestData.description = mMutableGame.getFullDescription();
                    requestData.langId = ((PublishOptionsResponse.IDTitle) languageButton.getTag()).id;
                    requestData.ageId = ((PublishOptionsResponse.IDTitle) ageButton.getTag()).id;
                    requestData.catId = ((PublishOptionsResponse.IDTitle) mSkillsButton.getTag()).id;
                    requestData.pblic = mIsPrivateUploadCheckbox.isChecked() ? 1 : 0;
                    requestData.editable = mIsEditableCheckbox.isChecked() ? 1 : 0;

                    setProgressStatus(getActivity().getString(R.string.submitting_changes));

                    UploadCenter.getInstance().uploadGame(requestData, new UploadCenter.ProgressListener() {
                        @Override
                        public void onDone(UploadedRequestData data) {
                            if (getActivity() == null) {
                                return;
                            }
                            SaveGameDialog.this.hideProgress();
                            String something_went_wrong = getActivity().getString(R.string.something_went_wrong);
                            if (data.submitResponse == null) {
                                Toast.makeText(getActivity(), something_went_wrong, Toast.LENGTH_SHORT).show();
                            } else {
                                if (!data.submitResponse.isSuccess()) {
                                    if (data.submitResponse.getFailReason() != null) {
                                        something_went_wrong = data.submitResponse.getFailReason();
                                    }
                                    Toast.makeText(getActivity(), something_went_wrong, Toast.LENGTH_SHORT).show();
                                    // A failed submit returns here, so the game is not saved and
                                    // its upload date is not stamped.
                                    return;
                                } else {
                                    try {
                                        // The game is saved locally before the upload date is
                                        // stamped. An IOException or NullPointerException while
                                        // saving is only printed, and the upload is still
                                        // recorded.
                                        mMutableGame.save(getActivity());
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                mMutableGame.getAlbum().setUploadDate(new Date());
                                Repository.getInstance().gameIsUploaded(mMutableGame, data.submitResponse.getAlbumId());
                                Toast.makeText(getActivity(), getString(R.string.well_done), Toast.LENGTH_LONG).show();
                                dismissAllowingStateLoss();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                            SaveGameDialog.this.hideProgress();
                        }

                        @Override
                        public void onProgress(String[] progress) {

                        }
                    });

                } else {
                    // Unlike the full path, a failure here does not set editedButNotUploaded.
                    Toast.makeText(getActivity(), requestData.failReason, Toast.LENGTH_SHORT).show();
                    SaveGameDialog.this.hideProgress();
                }
            }

            // This error hides the overlay but keeps the dialog open, whereas the full path closes
            // it.
            @Override
            public void onError(final String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                SaveGameDialog.this.hideProgress();
            }
        });
    }

    /**
     * Both upload paths call this, and it also rebuilds the album cover image from the current
     * album.
     */
    private void updateGameData() {
        mMutableGame.setName(mAlbumNameEditText.getText().toString());
        mMutableGame.setFullDescription(descriptionEditText.getText().toString());
        mMutableGame.getAlbum().recreateCoverImage(getActivity());
    }

    /**
     * The plist path must name an existing regular file. A NullPointerException, such as from a
     * null path passed to File, is handled the same way. Either failure shows an error, closes the
     * dialog and returns false.
     */
    private boolean checkGameValidity() {
        try {
            if (!new File(mMutableGame.getPlistPath()).isFile()) {
                Log.e(TAG, "Error preparing game for upload. No plist file: " + mMutableGame.getPlistPath());
                Toast.makeText(getActivity(), "Error preparing game for upload. No plist file", Toast.LENGTH_LONG).show();
                dismissAllowingStateLoss();
                return false;
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, "Exception preparing game for upload. No plist file: " + mMutableGame.getPlistPath());
            Toast.makeText(getActivity(), "Error preparing game for upload. No plist file", Toast.LENGTH_LONG).show();
            dismissAllowingStateLoss();
            return false;
        }
        return true;
    }

    private void setProgressStatus(String progressStatus) {
        mProgressWheel.setText(progressStatus);
    }

    /**
     * The progress dialog is created on first use and reused afterwards; dismissing it keeps the
     * instance.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Fades in the overlay and, by consuming all touches on it, blocks the form underneath. The
     * wheel spins without a value only for UPDATE; a SAVE relies on the percentages from
     * onProgress.
     */
    private void showProgress() {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fadein);
        progressView.startAnimation(fadeInAnimation);
        progressView.setVisibility(View.VISIBLE);

        mProgressWheel.setText(getString(R.string.uploading_label));

        switch (mType) {
            case SAVE:
                break;
            case UPDATE:
                mProgressWheel.spin();
                break;
        }

        progressView.setOnTouchListener((view, motionEvent) -> true);
    }

    /**
     * Does nothing once the fragment has detached. The touch listener now returns false, so
     * touches pass through the hidden overlay again.
     */
    private void hideProgress() {
        if (getActivity() == null) {
            return;
        }
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(
                getActivity(), R.anim.fadeout);
        progressView.startAnimation(fadeOutAnimation);
        progressView.setVisibility(View.GONE);

        switch (mType) {
            case SAVE:
                break;
            case UPDATE:
                if (mProgressWheel != null) {
                    mProgressWheel.stopSpinning();
                }
                break;
        }

        progressView.setOnTouchListener((view, motionEvent) -> false);
    }

    /**
     * True while the progress overlay is visible.
     */
    private boolean isProgressShown() {
        return progressView.getVisibility() == View.VISIBLE;
    }

    /**
     * SAVE is for a game with no storePk and UPDATE for a game that has one; setType chooses
     * between them.
     */
    private enum Type {
        SAVE, UPDATE
    }
}
