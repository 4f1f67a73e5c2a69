/*
 * Drives the onboarding sign-in or join form around the shared OnBoardLoginController singleton.
 * On creation the fragment registers itself as that controller's progress and lookup listener.
 * Every edit of the e-mail starts a lookup, and its answer, through onUserLookup, decides whether
 * the main button logs in or quick-registers. The social and QR buttons hand their flows to the
 * same controller, which reports busy states back through controlProgressBar. A QR reader is added
 * to its container on demand and removed when dismissed.
 */
package it.alvovan.market.views.onboarding.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvovan.lib.listeners.QRListener;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.server.ServerApiManager;
import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.utils.TextWatcherAdapter;
import com.alvovan.lib.views.qrreader.QrReaderNewPopup;

import it.alvovan.market.R;
import it.alvovan.market.views.onboarding.OnBoardingController;
import it.alvovan.market.views.onboarding.PairHintEditText;
import it.alvovan.market.views.onboarding.logic.OnBoardLoginController;

/**
 * Onboarding screen to sign in or join: the typed e-mail is looked up, and the main button then
 * logs in a known user or quick-registers a new one. Google, Facebook and a QR code from another
 * device sign in too; OnBoardLoginController moves on to the next screen after any of them.
 */
public class OnBoardPageJoin extends Fragment implements OnBoardLoginController.ProgressListener,
        OnBoardLoginController.LookupListener {

    private EditText mEmail;
    private PairHintEditText mPassword;
    private Button mJoinButton;
    private View mProgress;
    private TextView mProgressText;
    private FrameLayout mQrContainer;
    /**
     * False until a lookup answers, so a press before then quick-registers rather than logs in.
     */
    private boolean mUserExists;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.onboarding_join, container, false);
        OnBoardLoginController controller = OnBoardLoginController.getInstance();
        // Both listeners must be set before any flow starts, since the controller calls them unchecked.
        controller.setProgressListener(this);
        controller.setLookupListener(this);

        ((TextView) root.findViewById(R.id.header)).setText(OnBoardingController.getCustomerAddressingPrefix(
                AgeLanguageUtils.getUserType(), true) + getString(R.string.onboarding_join_title));
        mEmail = root.findViewById(R.id.email);
        // Each text change looks up the current e-mail; answers arrive through onUserLookup.
        mEmail.addTextChangedListener(new TextWatcherAdapter(mEmail, (view, text) -> controller.performEmailLookup(mEmail)));
        mPassword = root.findViewById(R.id.password);
        mPassword.setHint(getString(R.string.password));
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPassword.setSecondHintText(getString(R.string.forgot_password));
        // The second hint acts as a forgot-password link that opens the recovery page in the
        // controller's web dialog.
        mPassword.setOnHintClickListener(v -> controller.showWebViewDialog(getActivity(), ServerApiManager.getPasswordRecoverUrl()));
        mJoinButton = root.findViewById(R.id.join_button);
        mJoinButton.setOnClickListener(v -> joinClicked());
        mProgress = root.findViewById(R.id.market_progress_bar);
        mProgressText = root.findViewById(R.id.progress_text);
        mQrContainer = root.findViewById(R.id.qr_container);

        root.findViewById(R.id.google_button).setOnClickListener(v -> controller.loginGoogle(getActivity()));
        root.findViewById(R.id.facebook_button).setOnClickListener(v -> controller.loginFacebook(this));
        root.findViewById(R.id.qr_button).setOnClickListener(v -> showQrReader());
        root.findViewById(R.id.terms).setOnClickListener(v -> controller.showWebViewDialog(getActivity(), ServerApiManager.TERMS_PRIVACY_URL));

        Tinalytics.track(new Events.OnBoardingJoinPresented());
        return root;
    }

    private void joinClicked() {
        // Only the e-mail is trimmed; the password goes on exactly as typed.
        String email = mEmail.getText().toString().trim();
        if (mUserExists) {
            OnBoardLoginController.getInstance().performLogin(email, mPassword.getText());
        } else {
            OnBoardLoginController.getInstance().performQuickRegister(email, mPassword.getText());
        }
    }

    /**
     * The lookup gives the user id of the e-mail, or -1 when nobody has it yet.
     */
    @Override
    public void onUserLookup(int lookup) {
        // A lookup of 42 marks the user as existing and the button reads Login; a later -1
        // switches it back to join.
        mUserExists = lookup != -1;
        mJoinButton.setText(mUserExists ? R.string.Login : R.string.join);
    }

    private void showQrReader() {
        // A new reader is made for each tap. Dismissing it removes that same reader and hides the
        // container again.
        QrReaderNewPopup reader = new QrReaderNewPopup(getContext());
        reader.setListener(new QRListener() {
            @Override
            public void OnQRScanned(String text) {
                OnBoardLoginController.getInstance().loginWithQR(text);
            }

            @Override
            public void OnDialogDismissed() {
                mQrContainer.removeView(reader);
                mQrContainer.setVisibility(View.GONE);
            }
        });
        mQrContainer.addView(reader);
        mQrContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void controlProgressBar(boolean isVisible) {
        // The one-argument form clears the progress text by passing a null title.
        controlProgressBar(isVisible, null);
    }

    @Override
    public void controlProgressBar(boolean isVisible, String title) {
        // Before onCreateView has run the views are unset, so progress calls from the controller
        // are ignored.
        if (mProgress == null) {
            return;
        }
        mProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        mProgressText.setText(title);
    }
}
