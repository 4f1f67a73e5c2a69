/*
 * Drives the onboarding flow from a lazily created shared instance. verifyOnBoardingStatus loads
 * publish options and the profile to decide whether onboarding is needed, beginOnBoarding launches
 * OnBoardingActivity, and createOnBoardingView stores that activity so the shared OnBoardingState
 * can scroll its pager. The year and name setters hold input until onRegistrationComplete sends
 * it, and that method and proceedToNextScreen advance the state. doOnFinish records completion,
 * detaches the activity and tells the state listener whether profile data changed. beginOnBoarding
 * must run before createOnBoardingView, because the listener and start screen it stores are read
 * there.
 */
package it.alvovan.market.views.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.alvovan.lib.activities.BaseMonetizationActivity;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.common.DeviceDataUtils;
import com.alvovan.lib.enums.UserType;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.OnBoardingDetectionListener;
import com.alvovan.lib.listeners.OnBoardingStateListener;
import com.alvovan.lib.listeners.PublishOptionsListener;
import com.alvovan.lib.listeners.QuickRegisterListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.Properties;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.server.ProfileFetchManager;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.listeners.UpdateProfileListener;
import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.utils.PublishOptionsManager;

import it.alvovan.market.R;
import it.alvovan.market.AlvoVanPlayer;
import it.alvovan.market.activities.OnBoardingActivity;

public class OnBoardingController {

	public static final boolean DISABLE_CHILD_LIST = true;

    private static OnBoardingController instance;

    /**
     * Null while no onboarding activity is attached; inProgress and the scroll callback both test
     * it.
     */
    private OnBoardingActivity activity;
    private int selectedYear;
    private String selectedFirstName;
    private String selectedLastName;
    /**
     * Created on the calling thread's looper by verifyOnBoardingStatus; onDestroy drops its
     * pending callbacks and nulls it.
     */
    private Handler handler;
    private final OnBoardingState state;
    /**
     * May be null, and is passed unchanged to state.processTo when the view is created.
     */
    private OnBoardingScreen startScreen;
    private OnBoardingStateListener stateListener;
    /**
     * Set by setPropertyChanged and cleared in doOnFinish; this flag or a logged-in user makes
     * finishing report true.
     */
    private boolean propertyChanged;

    /**
     * Reuses the first instance created, so collected inputs survive between flows until
     * doOnFinish resets them.
     */
    public static OnBoardingController getInstance() {
        if (instance == null) {
            instance = new OnBoardingController();
        }
        return instance;
    }

	/**
	 * Greets by user type when the type is displayable and known either locally or on the server,
	 * otherwise falls back to the welcome header only if addWelcome is set. With neither, the
	 * result is empty.
	 */
	public static String getCustomerAddressingPrefix(int userType, boolean addWelcome) {
		Context context = AlvoVanPlayer.getAppContext();
        StringBuilder address = new StringBuilder();

		boolean hasType = false;
		if (UserType.isDisplayableName(userType) && (AgeLanguageUtils.isUserTypeScreenPassed()|| AgeLanguageUtils.isServerUserTypeExists())) {
			hasType = true;
		}

		if (hasType) {
            address.append(context.getString(R.string.dear_customer, UserType.getLabel(userType)));
		} else if (addWelcome) {
            address.append(context.getString(R.string.welcome_text_hdr));
		}

		// Punctuation is added only when text was appended: a comma, then a space on tablets or a
		// line break on phones.
		if (hasType || addWelcome) {
            address.append(",");
            address.append(context.getResources().getBoolean(R.bool.isTablet) ? " " : "\n");
		}

        return address.toString();
	}

	public OnBoardingController() {
		// The scroll callback moves the attached activity to the screen's index and ignores calls
		// made while no activity is attached.
		state = new OnBoardingState(new OnBoardingState.ScrollListener() {

			@Override
			public void scrollTo(OnBoardingScreen screen) {
				if (activity == null) {
					return;
				}
				activity.setCurrentItem(screen.getIndex());
			}
		});
	}

	/**
	 * Clears the inputs collected during a flow; it is called only from the changed path of
	 * doOnFinish.
	 */
	private void resetVariables() {
		selectedYear = 0;
		selectedFirstName = null;
		selectedLastName = null;
	}

	/**
	 * Any earlier activity that is still active is finished and forgotten first, so the new one
	 * starts from a clean reference.
	 */
	public void beginOnBoarding(Context context, OnBoardingStateListener onBoardingStateListener, OnBoardingScreen preselectedScreen) {
		if (activity != null) {
            if (activity.isActive()) {
                finish();
            }
			activity = null;
		}

        stateListener = onBoardingStateListener;
        startScreen = preselectedScreen;

		Intent onBoardingIntent = new Intent(context, OnBoardingActivity.class);
        // NEW_TASK lets the activity start from a context that is not itself an Activity.
        onBoardingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        onBoardingIntent.putExtra(BaseMonetizationActivity.BLUR_REQUEST_INTENT, true);
        context.startActivity(onBoardingIntent);
    }

	/**
	 * Second half of the start sequence: it attaches the launched activity, tells the listener
	 * that onboarding began, and scrolls to the screen saved by beginOnBoarding.
	 */
	public void createOnBoardingView(OnBoardingActivity newActivity) {
        activity = newActivity;
        if (stateListener != null) {
            stateListener.onBeginned();
        }
        LogUtils.log(" in, fields=" + profileFieldsSet() + " , ext=" + profileExtendedFieldsSet());
        state.processTo(startScreen);
    }

	public void onDestroy() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	/**
	 * An offline publish-options load counts as onboarding already completed, so no connection
	 * never forces the flow.
	 */
	private void checkOnBoardingStatus(final OnBoardingDetectionListener listener) {
        PublishOptionsManager.loadPublishOptions(new PublishOptionsListener() {

            @Override
            public void onResponse(PublishOptionsResponse response) {
                onPublishOptionsLoaded(listener);
            }

            @Override
            public void onOffline() {
                listener.OnBoardingCompletedAlready();
            }

        });
	}

    /**
     * Decides in order: if options did not load, onboarding is complete; with no account it is
     * required; otherwise the profile is fetched. After the fetch, a user who is not logged in
     * needs onboarding, both field sets being complete means it is done, and anything else
     * requires it.
     */
    private void onPublishOptionsLoaded(final OnBoardingDetectionListener listener) {
        if (!PublishOptionsManager.isPublishOptionsLoaded()) {
            listener.OnBoardingCompletedAlready();
            return;
        }

		if (LoginManager.getInstance().getCurrentAccount() == null) {
			listener.OnRequireOnBoarding();
			return;
		}

        ProfileFetchManager.getInstance().fetchProfile("OnBoardingCheck", false, true, new UpdateProfileListener() {

            @Override
            public void onProfileFetched(int type) {
                if (!LoginManager.getInstance().isLoggedIn()) {
                    listener.OnRequireOnBoarding();
                    return;
                }

                LogUtils.log(" in, fields=" + profileFieldsSet() + " , ext=" + profileExtendedFieldsSet());

                if (profileFieldsSet() && profileExtendedFieldsSet()) {
                    listener.OnBoardingCompletedAlready();
                    return;
                }

                listener.OnRequireOnBoarding();
            }

            @Override
            public void onErrorOccurred(Exception ex) {
                // Clearing the account also makes later profileFieldsSet and
                // profileExtendedFieldsSet calls return false.
                LoginManager.getInstance().setCurrentAccount(null);
                listener.OnRequireOnBoarding();
            }
        });
    }

	/**
	 * True only when an account exists and its age group, language and user type all pass the
	 * validity checks.
	 */
	public boolean profileFieldsSet() {
		Account account = LoginManager.getInstance().getCurrentAccount();
		if (account == null) {
			LogUtils.log("no account");
			return false;
		}

		LogUtils.log("age=" + account.getPreferredAgeGroup() + "/ lang=" + account.getPreferredLanguage() +"/ type=" + account.getUserType());
		return AgeLanguageUtils.isAgeValid(account.getPreferredAgeGroup()) && AgeLanguageUtils.isLangValid(account.getPreferredLanguage()) &&
			AgeLanguageUtils.isUserTypeValid(account.getUserType());
	}

	/**
	 * Subaccounts always pass. Other users need a nonzero year of birth and a non-empty first
	 * name, and the last name is not checked, so year 2010 with first name "A" and an empty last
	 * name passes.
	 */
	public boolean profileExtendedFieldsSet() {
		Account account = LoginManager.getInstance().getCurrentAccount();
		if (account == null) {
			LogUtils.log("no account");
			return false;
		}

		LogUtils.log("ext age=" + account.getYear_of_birth() + "/ first=" + account.getFirst_name() + "/ last=" + account.getLast_name());
		return account.getUserType() == UserType.SUBACCOUNT.getId() ||
			(account.getYear_of_birth() != 0 && !TextUtils.isEmpty(account.getFirst_name()));
	}

	/**
	 * Saves the year locally, sends the collected names and year, then refetches the profile and
	 * advances the state only when both calls succeed. An update error is shown as a toast and
	 * passed on, and a fetch error passes its localized message.
	 */
	public void onRegistrationComplete(final QuickRegisterListener quickRegisterListener) {
        Repository.getInstance().getSettingsWrapper().setYearOfBirth(selectedYear);

        // Clears the cached profile before the update, so the fetch that follows does not return
        // pre-update data.
        ProfileFetchManager.getInstance().clearCache();
		RequestsManager.getInstance().updateUser(selectedFirstName, selectedLastName, selectedYear, new QuickRegisterListener() {

			@Override
			public void onSuccess(Object data, boolean responseWasFromCache) {
                ProfileFetchManager.getInstance().fetchProfile("OnBoarding_Registration_complete", true, false, new UpdateProfileListener() {

                    @Override
                    public void onProfileFetched(int type) {
                        state.process();
                    }

                    @Override
                    public void onErrorOccurred(Exception ex) {
                        quickRegisterListener.onError(ex.getLocalizedMessage());
                    }
                });

			}

			@Override
			public void onError(String error) {
				Toast.makeText(AlvoVanApplication.getAppContext(), error, Toast.LENGTH_LONG).show();
				quickRegisterListener.onError(error);
			}
		});

	}

	/**
	 * True from createOnBoardingView until doOnFinish or a new beginOnBoarding clears the
	 * activity.
	 */
	public boolean inProgress() {
		return activity != null;
	}

    /**
     * Starts onboarding with no preselected screen when the check requires it, and otherwise
     * reports notRequired.
     */
    public void verifyOnBoardingStatus(final Context context, final OnBoardingStateListener listener) {
        handler = new Handler(Looper.myLooper());

        checkOnBoardingStatus(new OnBoardingDetectionListener() {

            @Override
            public void OnRequireOnBoarding() {
                beginOnBoarding(context, listener, null);
            }

            @Override
            public void OnBoardingCompletedAlready() {
                listener.notRequired();
            }
        });
    }

	/**
	 * Copies the locally chosen type, language and age onto the account only where the local value
	 * is valid and the server has none, so existing server values win. A null listener is allowed,
	 * and success reports onProfileFetched(0).
	 */
	public void updateProfile(final UpdateProfileListener listener) {
		Account account = LoginManager.getInstance().getCurrentAccount();
		if (account == null) {
			if (listener != null) {
				listener.onErrorOccurred(new ServerError("Account is null"));
			}
			return;
		}

		boolean updateUserType = false;
		if (AgeLanguageUtils.isUserTypeValid(AgeLanguageUtils.getLocalType()) && !AgeLanguageUtils.isServerUserTypeExists()) {
			account.setUserType(AgeLanguageUtils.getLocalType());
			updateUserType = true;
		}

		if (AgeLanguageUtils.isLangValid(AgeLanguageUtils.getLocalLanguage()) && !AgeLanguageUtils.isServerLangExists()) {
			account.setPreferredLanguage(AgeLanguageUtils.getLocalLanguage());
		}

		if (AgeLanguageUtils.isAgeValid(AgeLanguageUtils.getLocalAge()) && !AgeLanguageUtils.isServerAgeExists()) {
			account.setPreferredAgeGroup(AgeLanguageUtils.getLocalAge());
		}

		// The modified account is stored before the request, and it stays set even if the request
		// fails.
		LoginManager.getInstance().setCurrentAccount(account);

		// updateUserType is reassigned, so it is not effectively final and the anonymous listener
		// needs this final copy.
		final boolean userTypeUpdated = updateUserType;
        ProfileFetchManager.getInstance().clearCache();

        RequestsManager.getInstance().updateUserProfile("OnBoarding_profile_update", userTypeUpdated, new RequestListener() {

			@Override
			public void onRequestSucceed(Object response) {
				if (listener != null) {
					listener.onProfileFetched(0);
				}
				LogUtils.log("Profile updated");
			}

			@Override
			public void onError(ServerError serverError) {
				// Errors are logged, and the listener, if any, hears about the failure.
				LogUtils.loge("profile update error " + serverError.getMessage());
				if (listener != null) {
					listener.onErrorOccurred(serverError);
				}
			}
		});

	}

	public void proceedToNextScreen() {
		state.process();
	}

	public int getSelectedYear() {
		return selectedYear;
	}

	public void setSelectedYear(int selectedYear) {
		this.selectedYear = selectedYear;
	}

	public void setSelectedFirstName(String selectedFirstName) {
		this.selectedFirstName = selectedFirstName;
	}

	public void setSelectedLastName(String selectedLastName) {
		this.selectedLastName = selectedLastName;
	}

	/**
	 * Sends user type "-1" and language and age "0" when the matching screens were not passed, and
	 * the locally chosen ids as strings otherwise.
	 */
	public void quickRegister(String email, String password, QuickRegisterListener quickRegisterListener) {
        String userType = "-1";
        if (AgeLanguageUtils.isUserTypeScreenPassed()) {
            userType =  String.valueOf(AgeLanguageUtils.getUserType());
        }

        String language_id = "0";
        String age_id = "0";
        if (AgeLanguageUtils.isAgeLangScreenPassed()) {
            language_id = String.valueOf(AgeLanguageUtils.getLanguageId());
            age_id = String.valueOf(AgeLanguageUtils.getAgeId());
        }
		RequestsManager.getInstance().quickRegister(email, password, userType, language_id, age_id, quickRegisterListener);
	}

	public boolean isOnBoardingPassedAlready () {
		return Repository.getInstance().getSettingsWrapper().isOnboardingFinishedBefore();
	}

	/**
	 * Does nothing unless a user is logged in. Otherwise it logs out and moves to LOGIN_SCREEN
	 * only when the logout succeeds, and the other outcomes are ignored.
	 */
	public void showLoginScreen() {
		if (LoginManager.getInstance().isLoggedIn()) {
			LoginManager.getInstance().logout(new LoginListener() {

				@Override
				public void onRequestSucceed(Object response) {
					state.processTo(OnBoardingScreen.LOGIN_SCREEN);
				}

				@Override
				public void alreadyLoggedIn() {
				}

				@Override
				public void alreadyLoggedOut() {
				}

				@Override
				public void onError(ServerError serverError) {
				}
			});
		}
	}

	/**
	 * Only asks the activity to finish; the reference stays set until doOnFinish or
	 * beginOnBoarding clears it.
	 */
	public void finish() {
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * Marks onboarding finished and detaches the activity. On the true path it also pushes
	 * analytics, clears the inputs and the flag; on the false path the collected inputs are kept.
	 */
	public void doOnFinish() {
		Repository.getInstance().getSettingsWrapper().onBoardingFinished();
		activity = null;
		if (propertyChanged || LoginManager.getInstance().isLoggedIn()) {
			updateAnalyticsProperties();
			resetVariables();
			propertyChanged = false;

			if (stateListener != null) {
				stateListener.onFinished(true);
			}
			return;
		}

		if (stateListener != null) {
			stateListener.onFinished(false);
		}
	}

	/**
	 * Sends nothing without an account. The email and username are each sent under two property
	 * keys.
	 */
	private void updateAnalyticsProperties() {
		Account account = LoginManager.getInstance().getCurrentAccount();
		if (account == null) {
			return;
		}
		Tinalytics.prop(new Properties.SEmail(account.getEmail()));
		Tinalytics.prop(new Properties.DeviceID(DeviceDataUtils.getDeviceUniqueIdentifier(AlvoVanApplication.getAppContext())));
		Tinalytics.prop(new Properties.UserID(account.getUserPk()));
		Tinalytics.prop(new Properties.SUsername(account.getUserName()));
		Tinalytics.prop(new Properties.UEmail(account.getEmail()));
		Tinalytics.prop(new Properties.FirstName(account.getFirst_name()));
		Tinalytics.prop(new Properties.YearOfBirth(account.getYear_of_birth()));
		Tinalytics.prop(new Properties.ChildAge(account.getPreferredAgeGroup()));
		Tinalytics.prop(new Properties.UUsername(account.getUserName()));
		Tinalytics.prop(new Properties.UserType(UserType.getLabel(account.getUserType())));
		Tinalytics.prop(new Properties.UserTypeId(account.getUserType()));
		Tinalytics.prop(new Properties.LastName(account.getLast_name()));
	}

    public void setPropertyChanged() {
        propertyChanged = true;
    }
}
