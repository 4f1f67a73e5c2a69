/*
 * Collects the user's full name and birth year during onboarding, lets them replace their profile
 * picture, and hands the values to OnBoardingController to finish registration. onCreateView finds
 * the views, prefills them from the logged-in account and wires the listeners, and fillViews runs
 * again whenever the page becomes visible. The year comes from a WheelViewDialog whose single open
 * instance is held in yearPicker, while the chosen year itself lives in the controller. A picture
 * change runs from the image picker to a CropImageNotification, then to an upload, then a picture
 * update request, then an icon refresh.
 */
package it.alvovan.market.views.onboarding.screens;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.alvovan.lib.listeners.QuickRegisterListener;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.notifications.core.CropImageNotification;
import com.alvovan.lib.notifications.core.NotificationManager;
import com.alvovan.lib.notifications.core.NotificationObserver;
import com.alvovan.lib.notifications.core.ProfileImageChangeNotification;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.SubAccount;
import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.utils.UiHelper;
import com.alvovan.lib.views.wheel.WheelViewDialog;

import it.alvovan.market.R;
import it.alvovan.market.views.onboarding.OnBoardingController;
import it.alvovan.market.views.onboarding.PairHintEditText;

import java.util.ArrayList;
import java.util.Calendar;

public class OnBoardPageCompleteRegistration extends Fragment {

    /**
     * Age threshold checked in doneClicked, where age is the current calendar year minus the birth
     * year, so months are ignored.
     */
    public static final int MINIMUM_CONSENT_AGE = 16;
    View progressBar;
    WebView webview;
    ViewGroup rootView;

    /**
     * Receives the cropped image's Uri and starts the upload; it is registered in onResume and
     * removed in onPause, so it listens only while the fragment is resumed.
     */
    protected NotificationObserver<CropImageNotification> cropNotification = new NotificationObserver<CropImageNotification>(this, CropImageNotification.class) {
        @Override
        public void onNotify(CropImageNotification response) {
            parentImageUpdated(response.getUri());
        }
    };
    private TextView header;
    private OnboardingProfileView userTypeIcon;
    private EditText name;
    /**
     * Set the first time the name field loses focus with text in it, so that path opens the year
     * picker only once per fragment instance.
     */
    private boolean yearSelectorOpened;
    private PairHintEditText yearOfBirth;
    private Button backButton, doneButton;
    /**
     * The open picker, or null; showYearPicker refuses to open a second one while this is set, and
     * both selection and cancel clear it.
     */
    private WheelViewDialog yearPicker;
    /**
     * Last value passed to setUserVisibleHint; the name focus listener skips the picker and
     * keyboard steps while the page is hidden.
     */
    private boolean userVisibleHint;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.onboarding_complete_registration, container, false);
        // findViews must run before setViews, which reads every field it assigns.
        findViews();
        setViews();
        Tinalytics.track(new Events.OnBoardingCompleteRegistration());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisibleHint = isVisibleToUser;
        if (isVisibleToUser) {
            // fillViews returns early while name is still null, which covers a hint arriving
            // before onCreateView.
            fillViews();
            // Hides the spinner that doneClicked or backClicked left visible, once the page is
            // shown again.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void findViews() {
        header = rootView.findViewById(R.id.header);
        userTypeIcon = rootView.findViewById(R.id.usertype_image);
        name = rootView.findViewById(R.id.name);
        yearOfBirth = rootView.findViewById(R.id.year_of_birth);
        doneButton = rootView.findViewById(R.id.done_button);
        progressBar = rootView.findViewById(R.id.market_progress_bar);
        // Raised above its siblings so the spinner draws over the form.
        progressBar.bringToFront();
        backButton = rootView.findViewById(R.id.back);
    }

    private void setViews() {
        header.setText(getTitle());
        name.setHint(getString(R.string.full_name));
        yearOfBirth.setHint(getString(R.string.year_of_birth));
        fillViews();


        // A press on the year field opens the picker instead of a keyboard; returning true
        // consumes the press, and the name focus and keyboard are cleared 100 ms later.
        yearOfBirth.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    name.clearFocus();
                    UiHelper.hideKeyboard(getActivity());
                }, 100);
                showYearPicker();
                return true;
            }
            return false;
        });


        // When the name field loses focus, an empty name only refreshes the button; a filled one
        // on a visible page also hides the keyboard and may open the year picker.
        name.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                if (!nameFilled()) {
                    updateDoneButtonColor();
                } else if (!userVisibleHint) {
                    return;
                } else {
                    finishSurnameEditing(view);
                    updateDoneButtonColor();
                    hideKeyboardDelayed(name);
                }
            }
        });

        doneButton.setOnClickListener(v -> doneClicked());
        backButton.setOnClickListener(view -> backClicked(view));

    }

    @NonNull
    private String getTitle() {
        // Title is a prefix picked for the current user type, followed by the shared prompt
        // string.
        return OnBoardingController.getCustomerAddressingPrefix(AgeLanguageUtils.getUserType(), false) + getString(R.string.onboarding_please_tell_us_about_yourself);
    }

    private void fillViews() {
        // Without an account, or before the views exist, nothing is touched.
        Account account = LoginManager.getInstance().getCurrentAccount();
        if (account == null || name == null) {
            return;
        }
        // Cleared first so repeated calls, one per visibility change, do not append names again.
        // Example: first name Ann and last name Lee give "Ann Lee"; a last name alone gives a
        // leading space, which the trim in doneClicked removes.
        name.setText("");
        if (!TextUtils.isEmpty(account.getFirst_name())) {
            name.setText(account.getFirst_name());
        }
        if (!TextUtils.isEmpty(account.getLast_name())) {
            name.setText(name.getText().toString() + " " + account.getLast_name());
        }
        // Zero or less means no year is stored; the picker position and the controller year are
        // updated only when a picker instance exists.
        if (account.getYear_of_birth() > 0) {
            yearOfBirth.setText(String.valueOf(account.getYear_of_birth()));
            if (yearPicker != null) {
                yearPicker.setCurrentItem(getYearIndex(account.getYear_of_birth()));
                OnBoardingController.getInstance().setSelectedYear(account.getYear_of_birth());
            }
        }
        yearOfBirth.setSecondHintText(getString(R.string.why));
        yearOfBirth.setSecondColor(getResources().getColor(R.color.gray_hint));
        // The trailing hint works as a link to the dialog that explains why the year is asked.
        yearOfBirth.setOnHintClickListener(view -> {
            showAgeRestrictionDialog();
        });
        fillUserIcon();
    }

    private void showAgeRestrictionDialog() {
        if (getContext() == null) {
            return;
        }
        TextView tv = new TextView(getContext());
        tv.setPadding(100, 100, 100, 0);
        tv.setText(R.string.why_enter_age);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setPositiveButton(getString(R.string.ok), null).setView(tv).create();
        // The button color can only be set once the dialog is shown and its buttons exist.
        alertDialog.setOnShowListener((dialog -> {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.greenBtnAlvoVan));
        }));
        alertDialog.show();
    }

    final void fillUserIcon() {
        // Without a login there is no account to build the profile view from.
        if (!LoginManager.getInstance().isLoggedIn()) return;

        // The current account is wrapped as a PARENT sub-account so the shared profile view can
        // render it; only the edit button is shown and only a click is handled.
        SubAccount parent = new SubAccount(LoginManager.getInstance().getCurrentAccount(), SubAccount.Type.PARENT);
        userTypeIcon.fill(parent);
        userTypeIcon.showNameEditBlock(false);
        userTypeIcon.showEditButton(true);

        userTypeIcon.setListener(new OnboardingProfileView.ProfileViewChangedListener() {
            @Override
            public void onClicked() {
                changeParentPicture();
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onEnteredName(String enteredName) {

            }
        });
    }

    private void changeParentPicture() {
        // Asks for the camera permission first when the cropping library says it is needed; the
        // pick then starts from onRequestPermissionsResult with the same code 2011.
        if (CropImage.isExplicitCameraPermissionRequired(getActivity())) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2011);
        } else {
            CropImage.startPickImageActivity(getActivity());
        }
    }

    private void parentImageUpdated(Uri uri) {
        // The spinner stays up across both the upload and the picture update request, and each
        // failure callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        // Stored under the account's user name with a .png suffix; the string handed to onDone is
        // then used as the new picture path.
        UploadCenter.getInstance().uploadFile(uri, LoginManager.getInstance().getCurrentAccount().getUserName() + ".png", new UploadCenter.FileProgressListener() {
            @Override
            public void onProgress(String[] uploadJSONResponse) {

            }

            @Override
            public void onError(String str) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onDone(String str) {
                onParentImageUploaded(str);
            }
        });
    }

    private void onParentImageUploaded(final String imgPath) {
        RequestsManager.getInstance().updatePicture(imgPath, new QuickRegisterListener() {
            @Override
            public void onSuccess(Object v, boolean succeeded) {
                // The local account is updated so fillUserIcon shows the new picture without a
                // reload.
                if (LoginManager.getInstance().getCurrentAccount() != null) {
                    LoginManager.getInstance().getCurrentAccount().setPicture(imgPath);
                }
                // Posting to the main looper moves the view work onto the UI thread; the icon
                // refresh, the ProfileImageChangeNotification broadcast and hiding the spinner all
                // wait 500 ms.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    fillUserIcon();
                    NotificationManager.getInstance().broadcast(new ProfileImageChangeNotification());
                    progressBar.setVisibility(View.GONE);

                }, 500);
            }

            @Override
            public void onError(String str) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2011 matches the request made in changeParentPicture.
        if (requestCode == 2011) {
            CropImage.startPickImageActivity(getActivity());
        }
    }

    private void finishSurnameEditing(View view) {
        UiHelper.hideSoftKeyboard(getActivity());
        UiHelper.hideKeyboard(getActivity());

        // Opens the picker only on the first such focus loss; later ones only hide the keyboard.
        if (!yearSelectorOpened) {
            yearSelectorOpened = true;
            showYearPicker();
        }
    }

    private void showYearPicker() {
        // Prevents stacked dialogs; yearPicker is nulled on selection or cancel so the next
        // request opens a new one.
        if (yearPicker != null) {
            return;
        }

        yearPicker = new WheelViewDialog(getContext());
        yearPicker.show();
        // The wheel starts at the controller's year via getCurrentYearIndex, or at -1 when no year
        // is chosen yet.
        yearPicker.fill(getBirthYears())
                .setListener(new WheelViewDialog.WheelViewListener() {
                    @Override
                    public void onSelected(Object value) {
                        onSelectedYear(value);
                        updateDoneButtonColor();
                        hideKeyboardDelayed(name);
                    }

                    @Override
                    public void onCancelled() {
                        yearPicker = null;
                    }
                }).setCurrentItem(getCurrentYearIndex());
    }

    private boolean nameFilled() {
        return !TextUtils.isEmpty(name.getText().toString());
    }

    private boolean checkFieldFill() {
        // Checks only that both fields hold text; the age is checked in doneClicked.
        return nameFilled() && !TextUtils.isEmpty(yearOfBirth.getText().toString());

    }

    private void updateDoneButtonColor() {
        // Only the background changes and the button stays clickable, so doneClicked repeats the
        // checks itself.
        if (!checkFieldFill())
            doneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedbutton_tt_green_color_disabled));
        else
            doneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedbutton_tt_green_color));
    }


    /**
     * Clears yearPicker before anything else so the year field can open a fresh picker. The value
     * is an Integer taken from the getBirthYears list.
     */
    private void onSelectedYear(Object year) {
        yearPicker = null;
        OnBoardingController.getInstance().setSelectedYear(((Integer) year).intValue());
        yearOfBirth.setText(String.valueOf(year));

        hideKeyboardDelayed(yearOfBirth);
    }

    private void hideKeyboardDelayed(final View view) {
        // Runs 100 ms later on the main looper, and the activity is read when the task runs.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            view.clearFocus();

            UiHelper.hideKeyboard(getActivity());
        }, 100);
    }

    /**
     * Years from 1900 up to but not including the current year, so a year's list position is the
     * year minus 1900, the mapping getYearIndex uses: 1900 is at 0 and 1985 at 85.
     */
    private ArrayList getBirthYears() {
        ArrayList<Integer> years = new ArrayList<>();
        int year = Calendar.getInstance().get(Calendar.YEAR);

        for (int i = 1900; i < year; i++) {
            years.add(i);
        }
        return years;
    }

    private int getCurrentYearIndex() {
        return getYearIndex(OnBoardingController.getInstance().getSelectedYear());
    }

    private void doneClicked() {

        // Age from the year alone: in year Y, choosing Y minus 15 gives 15 and shows the dialog.
        // An unset year of 0 gives the whole current year and passes this check; the empty check
        // below catches it.
        int actualAge = Calendar.getInstance().get(Calendar.YEAR) - OnBoardingController.getInstance().getSelectedYear();
        if (actualAge < MINIMUM_CONSENT_AGE) {
            showAgeRestrictionDialog();
            return;
        }


        // Split at the first space of the trimmed text: "Ann Marie Lee" gives first name Ann and
        // last name "Marie Lee"; "Ann" alone gives an empty last name.
        String fullName = name.getText().toString().trim();
        boolean containsSecondName = fullName.contains(" ");
        String selectedFirstName = fullName.substring(0, containsSecondName ? fullName.indexOf(" ") : fullName.length()).trim();
        String selectedLastName = containsSecondName ? fullName.substring(fullName.indexOf(" ") + 1).trim() : "";
        if (TextUtils.isEmpty(selectedFirstName) || OnBoardingController.getInstance().getSelectedYear() == 0) {
            Toast.makeText(getContext(), R.string.enter_full_name_year, Toast.LENGTH_LONG).show();
            return;
        }
        // An empty last name is not written, which leaves whatever the controller already holds.
        if (!TextUtils.isEmpty(selectedFirstName))
            OnBoardingController.getInstance().setSelectedFirstName(selectedFirstName);
        if (!TextUtils.isEmpty(selectedLastName))
            OnBoardingController.getInstance().setSelectedLastName(selectedLastName);


        // Only onError touches this fragment, by hiding the spinner; success does nothing here.
        OnBoardingController.getInstance().onRegistrationComplete(new QuickRegisterListener() {
            @Override
            public void onSuccess(Object o, boolean b) {

            }

            @Override
            public void onError(String s) {
                progressBar.setVisibility(View.GONE);
            }
        });
        OnBoardingController.getInstance().setPropertyChanged();

        // The spinner is shown after the request starts and is hidden on error, when the page
        // becomes visible again, or on destroy.
        progressBar.setVisibility(View.VISIBLE);
    }

    private void backClicked(View view) {
        // The spinner stays up until setUserVisibleHint or onDestroy hides it.
        progressBar.setVisibility(View.VISIBLE);
        OnBoardingController.getInstance().showLoginScreen();
    }

    // Position of the year in the picker list, which starts at 1900; -1 when no year is set
    private int getYearIndex(int year) {
        if (year == 0)
            return -1;
        return year - 1900;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so the crop observer is registered only while the
        // fragment is resumed.
        NotificationManager.getInstance().register(cropNotification);
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationManager.getInstance().removeObserversForOwner(this, CropImageNotification.class);
    }
}
