/*
 * A FrameLayout that shows one sub-account's profile card: a picture, a name label and an inline
 * name-editing block with close and edit buttons. init inflates the layout, caches the child views
 * and wires click, editor-action and focus listeners that forward to an optional
 * ProfileViewChangedListener. fill stores the account, switches to display mode and loads the
 * picture with Glide, or shows an add-user placeholder when there is none. The focus listener
 * writes edited names back into the stored account, so names typed before fill has run are not
 * recorded.
 */
package it.alvovan.market.views.onboarding.screens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.alvovan.lib.repository.model.SubAccount;
import com.alvovan.lib.utils.DisplayUitls;
import com.alvovan.lib.utils.LogUtils;

import it.alvovan.market.R;

public class OnboardingProfileView extends FrameLayout {

    EditText ageEdit;
    LinearLayout nameEditBlock;
    EditText nameEdit;
    ImageView closeBtn;
    TextView profileName;
    ImageView profileImage;
    private ImageView profileEdit;

    /**
     * Square pixel size read from profile_view_size; fill passes it to Glide's override so the
     * picture is decoded at the card's size.
     */
    private int targetSize;

    public OnboardingProfileView(@NonNull Context context) {
        super(context);
        init();
    }

    public OnboardingProfileView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * May be null: every callback checks it first, so taps made before setListener is called do
     * nothing.
     */
    ProfileViewChangedListener listener;

    /**
     * Set by fill and null until then; the name focus listener returns early while it is null.
     */
    SubAccount account;

    private void init() {
        inflate(getContext(), R.layout.onboarding_profile_view, this);
        profileName = (TextView) findViewById(R.id.profile_name);
        profileImage = (ImageView) findViewById(R.id.profile_image);
        nameEditBlock = (LinearLayout) findViewById(R.id.name_edit_block);
        closeBtn = (ImageView) findViewById(R.id.close_btn);
        nameEdit = (EditText) findViewById(R.id.name_edittext);
        ageEdit = (EditText) findViewById(R.id.age_edittext);
        profileEdit = (ImageView) findViewById(R.id.edit_profile_button);
        setListeners();

        // getDimension returns pixels as a float; the cast drops the fraction.
        targetSize = (int) getResources().getDimension(R.dimen.profile_view_size);

        // FrameLayout skips its own onDraw by default; clearing that flag lets this view draw
        // itself.
        setWillNotDraw(false);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.GREEN);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUitls.dp2Px(2));
    }

    /**
     * Makes the card at least size by size pixels and the name label at least size wide.
     */
    public void setSize(int size) {
        setMinimumHeight(size);
        setMinimumWidth(size);
        measure(size, size);
        profileName.setMinimumWidth(size);
    }


    private void setListeners() {

        profileImage.setOnClickListener(v -> {
            if (listener != null) listener.onClicked();
        });

        profileEdit.setOnClickListener(v -> {
            if (listener != null) listener.onClicked();
        });

        closeBtn.setOnClickListener(v -> {
            if (listener != null) listener.onCancelled();
        });

        // On the keyboard's Next action an empty name shows a toast, keeps focus and consumes the
        // event. Otherwise the name goes to the listener and focus is cleared, which runs the
        // focus listener below. Other actions return false so the default handling still applies.
        nameEdit.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_NEXT) {

                if(TextUtils.isEmpty(nameEdit.getText())) {
                    //problem, need to type child name
                    Toast.makeText(getContext(), getResources().getString(R.string.please_type_child_name), Toast.LENGTH_LONG).show();
                    nameEdit.requestFocus();
                    return true;
                }

                if (listener != null) {
                    listener.onEnteredName(nameEdit.getText().toString());
                }
                nameEdit.clearFocus();
                return true;
            }
            return false;
        });

        // Runs on both gaining and losing focus. The trimmed text is compared, but the untrimmed
        // text is stored. For example, "Ann " against the name "Ann" counts as unchanged, while
        // "Anna" replaces it and sets the changed flag.
        nameEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (account == null) return;
            if (!nameEdit.getText().toString().trim().equals(account.getName())) {
                account.setName(nameEdit.getText().toString());
                account.setChanged(true);
            }
        });

        ageEdit.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEnteredName(nameEdit.getText().toString());
                ageEdit.clearFocus();
            }
        });
    }

    /**
     * @param subAccount - the new or existing SubAccount to show
     */
    public void fill(SubAccount subAccount) {
        this.account = subAccount;
        // A drawable id of 0 means no resource, so the current image is left as it is.
        if (subAccount.getDrawable() != 0) {
            profileImage.setImageResource(subAccount.getDrawable());
        }
        // Each fill starts in display mode: the edit block, close and edit buttons are hidden and
        // the name label is shown.
        showNameEditBlock(false);
        if (subAccount.getType() == SubAccount.Type.PARENT) {
            profileEdit.setVisibility(GONE);
        }
        profileName.setText(subAccount.getAccount().getFirst_name());
        // TextUtils.isEmpty is true for both null and "", and either case shows the add-user
        // placeholder instead of loading.
        if (TextUtils.isEmpty(subAccount.getAccount().getPicture())) {
            profileImage.setImageResource(R.drawable.onboarding_add_user);
        } else {
            // Using the current time as the signature gives each call a new cache key, so Glide
            // fetches the picture again instead of reusing a cached copy.
            RequestOptions options = new RequestOptions()
                    .signature(new ObjectKey(System.currentTimeMillis()))
                    .override(targetSize, targetSize)
                    .fitCenter()
                    .signature(new ObjectKey(System.currentTimeMillis()));

            LogUtils.log("Updating profile image...");
            if(getContext() == null) return;
            // The second apply adds a circle crop to the sized, fit-centered request.
            Glide.with(getContext())
                    .load(subAccount.getAccount().getPicture())
                    .apply(options)
                    .apply(RequestOptions.circleCropTransform())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.e("", "onLoadFailed: GLIDE ERROR " + e);
                            // Returning false lets Glide carry on with its normal failure handling
                            // for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Log.e("", "onResourceReady: GLIDE SUCCESS");
                            // Returning false lets Glide put the loaded drawable into the
                            // ImageView itself.
                            return false;
                        }
                    })
                    .into((ImageView) findViewById(R.id.profile_image));

            // The flag is cleared as soon as the load is started, without waiting for it to
            // finish.
            if (subAccount.isImageChanged()) subAccount.setImageChanged(false);
        }
    }

    /**
     * true switches to edit mode (edit block, close and edit buttons shown, name label hidden),
     * and false switches back to display mode.
     */
    protected void showNameEditBlock(boolean show) {
        nameEditBlock.setVisibility(show ? VISIBLE : GONE);
        profileName.setVisibility(show ? GONE : VISIBLE);
        closeBtn.setVisibility(show ? VISIBLE : GONE);
        profileEdit.setVisibility(show ? VISIBLE : GONE);
    }

    public void showEditButton(boolean show) {
        profileEdit.setVisibility(show ? VISIBLE : GONE);
    }

    public void setListener(ProfileViewChangedListener listener) {
        this.listener = listener;
    }

    public interface ProfileViewChangedListener {
        void onClicked();

        void onCancelled();

        void onEnteredName(String s);
    }
}
