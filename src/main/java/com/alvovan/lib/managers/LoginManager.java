/*
 * Singleton that holds the logged-in account and persists it as JSON in ComplexPreferences under
 * the key "Account". It answers permission questions from the account's product list. Login and
 * logout go to RequestsManager, and logout also clears local state and tells registered listeners.
 * notifyListeners maps a status to listener calls; for LOGGED_IN it goes through fetchUser, which
 * informs listeners only after the profile fetch succeeds. The in-memory account is filled lazily
 * by getCurrentAccount and explicitly by setLoginStatus or setCurrentAccount, and isLoggedIn reads
 * only that cached field.
 */
package com.alvovan.lib.managers;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.LoginStatusCompatListener;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Permission;
import com.alvovan.lib.server.ProfileFetchManager;
import com.alvovan.lib.server.entities.User;
import com.alvovan.lib.server.listeners.UpdateProfileListener;
import com.alvovan.lib.utils.AgeLanguageUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginManager {
	
//	region members and constsnts
	private static LoginManager msInstance;
	private String TAG = LoginManager.class.getSimpleName();
	/**
	 * Listeners are kept in registration order without duplicates; unregisterListener replaces the
	 * list rather than editing it.
	 */
	private ArrayList<LoginStatusListener> mListenerArrayList = new ArrayList<LoginStatusListener>();
	/**
	 * Cache of the stored account. null means either logged out or not yet read from preferences.
	 */
	private Account mCurrentAccount;

	//	endregion
	
	
//	region constructor nd singleton
	private LoginManager() {}
	
	/**
	 * Must be called before getInstance, which returns null until then.
	 */
	public static LoginManager init() {
		if (msInstance == null) {
			msInstance = new LoginManager();
		}
		return msInstance;
	}
	
	public static LoginManager getInstance() {
		return msInstance;
	}

//	endregion

	
//	region account
	

	public boolean isUserHasPermissionsForPremiumGame(String productId) {
	    Account currentAccount = getCurrentAccount();
        if (currentAccount == null) {
            return false;
        }
		List<Permission> permissions = currentAccount.getPermissions();
		if ((permissions == null )|| (permissions.isEmpty())) {
			return false;
		}

		// Entries with no product are skipped. A match on productId or on the catch-all albums
		// product grants access, so a user holding only the catch-all passes for every productId.
		for (Permission permit : permissions) {
			if (permit.getProduct() == null) {
				continue;
			}
			if ((permit.getProduct().equals(productId)) ||
                    permit.getProduct().equals("it.alvovan.content.allalbums")) return true;
		}
		return false;
	}

    public boolean isUserHasPermissionsForPremiumSticker(String productId) {
        Account currentAccount = getCurrentAccount();
        if (currentAccount == null) {
            return false;
        }
        List<Permission> permissions = currentAccount.getPermissions();
        if ((permissions == null )|| (permissions.isEmpty())) {
            return false;
        }

        for (Permission permit : permissions) {
            if (permit.getProduct() == null) {
                continue;
            }
            // The all-sticker-packs product grants every sticker productId, the same rule as for
            // games.
            if ((permit.getProduct().equals(productId)) ||
                    permit.getProduct().equals("it.alvovan.content.allstickerpacks")) return true;
        }
        return false;
    }

	public boolean isUserHasPermissionsForPrivateUpload() {
        Account currentAccount = getCurrentAccount();
        if (currentAccount == null) {
            return false;
        }
		List<Permission> permissions = currentAccount.getPermissions();
		if ((permissions == null )|| (permissions.isEmpty())) {
			return false;
		}

		for (Permission permit : permissions) {
            String product = permit.getProduct();
            // Unlike the premium checks there is no catch-all here; only this exact product grants
            // the permission.
            if ((product != null) && (product.equals("it.alvovan.share.private"))) {
                return true;
            }
		}
		return false;
	}

    public boolean isUserHasPermissionsForImageSearch() {
        Account currentAccount = getCurrentAccount();
        if (currentAccount == null) {
            return false;
        }
        List<Permission> permissions = currentAccount.getPermissions();
        if ((permissions == null )|| (permissions.isEmpty())) {
            return false;
        }

        for (Permission permit : permissions) {
            String product = permit.getProduct();
            // Exact match only, with null products skipped.
            if ((product != null) && (product.equals("it.alvovan.imagesearch"))) {
                return true;
            }
        }
        return false;
    }

    public boolean isUserHasPermissionsForInsights() {
        Account currentAccount = getCurrentAccount();
        if (currentAccount == null) {
            return false;
        }
        List<Permission> permissions = currentAccount.getPermissions();
        if ((permissions == null )|| (permissions.isEmpty())) {
            return false;
        }

        for (Permission permit : permissions) {
            String product = permit.getProduct();
            // Exact match only, with null products skipped.
            if ((product != null) && (product.equals("it.alvovan.share.insights"))) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Returns the string "0" when nobody is logged in, so callers always get a non-null value.
	 */
	public String getCurrentUserPK() {
	    Account currentAccount = getCurrentAccount();
        if (currentAccount != null) {
            return String.valueOf(currentAccount.getUser_pk());
        }
		return "0";
	}

	public User getCurrentUser() {
        Account currentAccount = getCurrentAccount();
        if (currentAccount == null) {
            return null;
        }
		// A new User is built from the account on every call.
		return new User(currentAccount.getUser_pk().intValue(),
                currentAccount.getPicture(),
                currentAccount.getFirst_name(),
                currentAccount.getLast_name(),
                currentAccount.getBio(),
                currentAccount.getUserName(),
                currentAccount.getCover_photo());
	}


    public Account getCurrentAccount() {
        // Preferences are read only while the cache is empty. Once the cache is set, later changes
        // to the stored JSON are not seen until setLoginStatus or setCurrentAccount.
        if (mCurrentAccount == null && ComplexPreferences.getInstance() != null) {
            mCurrentAccount = ComplexPreferences.getInstance().getJsonObject("Account", Account.class);
        }
        return mCurrentAccount;
    }

    public void setCurrentAccount(Account account) {
        // Without a ComplexPreferences instance nothing changes, not even the cached account.
        if (ComplexPreferences.getInstance() == null) {
            return;
        }
        mCurrentAccount = account;

        if (account != null) {
            ComplexPreferences.getInstance().putJsonObject("Account", account, Account.class);
            ComplexPreferences.getInstance().commit();
        } else {
            // Clearing the account also flags the Facebook and Google sessions for closing through
            // SharedPrefManager and resets the stored year of birth to 0.
            ComplexPreferences.getInstance().removeObject("Account");
            ComplexPreferences.getInstance().commit();

            SharedPrefManager.getInstance().putBoolean(sharedPrefKey.CLOSE_FACEBOOK_SESSION.getValue(), true);
            SharedPrefManager.getInstance().putBoolean(sharedPrefKey.DISCONNECT_FROM_GOOGLE_PLUS.getValue(), true);
            Repository.getInstance().getSettingsWrapper().setYearOfBirth(0);
        }
    }

	//	endregion


    public void setLoginStatus() {
        if (ComplexPreferences.getInstance() == null) {
            return;
        }
        // Unlike getCurrentAccount, this always rereads preferences and replaces the cache, which
        // may set it to null.
        mCurrentAccount = (Account)ComplexPreferences.getInstance().getJsonObject("Account", Account.class);
    }


	//	region permission

	public void setUserPermissions(List<Permission> permissions) {
	    // Writes the new list through setCurrentAccount so it is persisted, not only cached. With
	    // no account it does nothing.
	    Account currentAccount = getCurrentAccount();
        if (currentAccount != null) {
            currentAccount.setPermissions(permissions);
            setCurrentAccount(currentAccount);
        }
	}

//	endregion


	
//	region logic
	
	public boolean isLoggedIn() {
		// Uses only the cached field, so it reports false until getCurrentAccount, setLoginStatus
		// or setCurrentAccount has loaded an account.
		return (mCurrentAccount != null);
	}
	


    public void loginQR(String qrToken, LoginListener loginListener) {
	    if (isLoggedIn()) {
	        if (loginListener != null) {
	            loginListener.alreadyLoggedIn();
            }
            return;
        }
        // Username and password are null on this path; the QR token is the only credential passed.
        RequestsManager.getInstance().login(null, null, qrToken, loginListener);
    }

	public void login(String username, String password, LoginListener loginListener) {
		if (!isLoggedIn()) {
            RequestsManager.getInstance().login(username, password, null, loginListener);
		} else {
			if (loginListener != null) {
				loginListener.alreadyLoggedIn();
			}
		}
	}
	
	public void logout(LoginListener loginListener) {
		// The logout request is sent first. Compat listeners then hear LOG_OUT_REQUEST while the
		// account is still set, and setCurrentAccount(null) runs last to clear storage and the
		// cache.
		if (isLoggedIn()) {
			RequestsManager.getInstance().logoutRequest(loginListener);
			Tinalytics.logout();
			notifyListeners(LoginStatusEnum.LOG_OUT_REQUEST);
            AgeLanguageUtils.clearFlags();
            SharedPrefManager.getInstance().removeCookies(AlvoVanApplication.getAppContext());
            getInstance().setCurrentAccount(null);
		} else {
			if (loginListener != null) {
				loginListener.alreadyLoggedOut();
			}
		}
	}

//	endregion
	
	
//	region listeners
	public void registerListener(LoginStatusListener loginStatusListener) {
		if (loginStatusListener != null) {
			// Duplicates are found with equals through contains, while unregisterListener removes
			// by identity.
			if (!mListenerArrayList.contains(loginStatusListener)) {
				mListenerArrayList.add(loginStatusListener);
			}
		}
	}
	
	public void unregisterListener(LoginStatusListener loginStatusListener) {
		// A new list is built and swapped in, so a loop already iterating the old list is not
		// disturbed. A null argument leaves the list unchanged.
		ArrayList<LoginStatusListener> listenerArrNew = new ArrayList<LoginStatusListener>();
		if (loginStatusListener != null) {
			for (LoginStatusListener l : mListenerArrayList) {
				if (loginStatusListener != l) {
					listenerArrNew.add(l);
				}
			}
			mListenerArrayList = listenerArrNew;
		}
		
	}

	public void notifyListeners(LoginStatusEnum statusEnum) {
		switch (statusEnum) {
		case LOGGED_IN:
			// Listeners are not told here; fetchUser calls onLogin on each of them once the
			// profile arrives, and not at all if the fetch fails.
			fetchUser(null, true);
			break;
			
		case LOGGED_OUT:
			for (LoginStatusListener listener : mListenerArrayList) {
				listener.onLogout();
			}
			break;

		case LOG_OUT_REQUEST:
            for (LoginStatusListener l : mListenerArrayList) {
                // Only listeners that implement LoginStatusCompatListener receive this status.
                if (l instanceof LoginStatusCompatListener) {
                    LoginStatusCompatListener listener =  (LoginStatusCompatListener)l;
                    listener.onLogoutRequest();
                }
            }
            break;

		default:
			break;
		}
	}
//	endregion


	public enum LoginStatusEnum {

		LOGGED_IN,
		LOGGED_OUT,
		LOG_OUT_REQUEST
	}

	public void fetchUser(final UpdateProfileListener listener, final boolean notifyListeners) {
		ProfileFetchManager.getInstance().fetchProfile(TAG, false, false, new UpdateProfileListener() {
			@Override
			public void onProfileFetched(int credits) {
				// Writes the cached account back to preferences after the fetch.
				setCurrentAccount(getCurrentAccount());
				if (notifyListeners) {
					for (LoginStatusListener listener : mListenerArrayList) {
						listener.onLogin();
					}
				}

				if (listener != null) {
					// The caller's listener receives 0, not the credits value passed in here.
					listener.onProfileFetched(0);
				}
			}

			@Override
			public void onErrorOccurred(Exception e) {
				if (listener != null) {
					listener.onErrorOccurred(e);
				}
			}
		});

	}
}
