/*
 * Holds one process-wide SDK object that connects an Android activity to native login and payment
 * calls, to social-login helpers and to web pages. createInstance builds it from the activity and
 * clears all WebView cookies. loadSharedPreferences must run before any method that reads _pref.
 * Activity lifecycle and result callbacks go to the store helper chosen from the market code, and
 * to whichever Facebook, Kakao or Google Plus helper has been created. Web pages open through
 * WebViewActivity or WebViewDialog, unless a per-URL expiry time kept as JSON in preferences is
 * still in the future.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class Pati {
	
	/**
	 * Request codes are compared in onActivityResult. Only the Naver codes are tested in this
	 * class, where they route results to IAPNaver.
	 */
	public static final int GOOGLE_REQUEST_PURCHASE_PRODUCT = 90001;
	
	public static final int NAVER_REQUEST_PAYMENT = 90002;
	public static final int NAVER_REQUEST_PRODUCT_INFOS = 90003;
	public static final int NAVER_GET_LOCAL_STORED_PURCHASES = 90004;

	public static enum GENDER {
		Unknown, MALE, FEMALE
    }

	/**
	 * getLoggedInAuthType indexes values() with the native integer, so this order is the mapping:
	 * 0 GUEST, 1 PATIFRIENDS, 2 KAKAO, 3 FACEBOOK. Reordering the constants changes what every
	 * index means.
	 */
	public static enum AUTHTYPE {
		GUEST, PATIFRIENDS, KAKAO, FACEBOOK
    }

	/**
	 * getMarketEnum returns UNKNOWN for any code that kMarkets lacks, and every market switch in
	 * this class skips UNKNOWN.
	 */
	public static enum MARKET {
		GOOGLE, NSTORE, TSTORE, UNKNOWN
    }
	
	private static String kLastTokenKey = "PushToken";
	private static String kLastAuthType = "PatiLastAuthType";
	private static String kLastSessionStr = "PatiSessionString";
	private static String kGuestID = "PatiGuestID";
	private static String kGuestToken = "PatiGuestToken";
	private static String kTerms = "PatiTerms";
	private static String kTermsLastUpdate = "PatiTermsLastUpdate";
	private static String kTermsAgreed = "PatiTermsAgreed";
	/**
	 * initSDK(String) overwrites this sender number, and initSDKAndroid passes it to
	 * GCMRegistrar.register.
	 */
	public static String kGCMProjectNumber = "YOUR_GCM_PROJECT_NUMBER";
	
	/**
	 * Each constructor call rebuilds this static map. The keys SK and TStore both map to TSTORE.
	 */
	private static HashMap<String, MARKET> kMarkets; 
	
	private int	_gameId;
	/**
	 * Only getMarket assigns this, and only for a code that kMarkets knows. While it is still
	 * null, kMarkets.get returns null and getMarketEnum gives UNKNOWN.
	 */
	private String _market;
	
	private AuthInfo _auth;
	private SharedPreferences _pref;
    
	private Context _context;
	/**
	 * Gates updateProfile, and decides whether openCSWebPage appends the uid.
	 */
	private boolean _loggedin;
	private boolean _disablePayment;
	private String _deviceId;
	private boolean _testMode;
	
	/**
	 * These static helpers stay null until createInstance or the matching init method runs. Their
	 * getters can therefore return null.
	 */
	private static Pati 				   _sharedInstance;
	private static Facebook              _sharedFacebookInstance;
	private static KakaoAPI              _sharedKakaoInstance;
	private static GooglePlusAPI         _sharedGooglePlusInstance;
	
	
	/**
	 * The activity is kept as a plain Context, and later code casts it back to Activity.
	 * CookieSyncManager.createInstance must come before the getInstance calls made in onPause,
	 * onResume and the cookie lines here.
	 */
	public Pati(Activity activity) {
		Pati.kMarkets = new HashMap<String, MARKET>();
		Pati.kMarkets.put("GOOG", MARKET.GOOGLE);
		Pati.kMarkets.put("SK", MARKET.TSTORE);
		Pati.kMarkets.put("TStore", MARKET.TSTORE);
		Pati.kMarkets.put("NStore", MARKET.NSTORE);
		
		_context = activity;
		
		CookieSyncManager.createInstance(activity);
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * These native methods are implemented outside Java. Among them, getLoggedInAuthTypeNative,
	 * getLoggedInUserId, getLoggedInAdid and initSDK() are called from the Java code here.
	 */
	public native void updateCallbacks();
	
	public native int getGameId();
	public native void setTestMode();
	
	public native void login(boolean useGuest, AuthInfo authInfo, Callback.Login callback);
	public native void switchingAnotherAccount(AuthInfo authInfo, Callback.Login callback);
	public native void switchingAnotherAccountWithCancelUnregister(AuthInfo authInfo, Callback.Login callback);
	public native void loginCancelUnregister(AuthInfo authInfo, Callback.Login callback);
	public native void addAuth(AuthInfo authInfo, Callback.AddAuth callback);
	public native boolean isEnableAutoLogin();
	public native boolean isGuest();
	public native void signupPati(AuthInfo authInfo, Callback.SignupPati callback);
	public native void logout(Callback.Logout callback);
	public native void unregister(String withdrawReason, Callback.Unregister callback);
	public native void addPushToken();
	public native boolean removeGuestInfoPermanently();
	public native void removeTermsPermanently();

	/**
	 * Returns an AUTHTYPE index, or a negative value when getLoggedInAuthType should report null.
	 */
	public native int getLoggedInAuthTypeNative();
	public native int getLoggedInUserId();
	public native String getLoggedInAdid();
    
	public native void setPurchaseCashCallback(Callback.PurchaseCashProductResult callback);
	public native void getCashProducts(Callback.GetCashProducts callback);
	public native void purchaseProduct(String productID, Callback.PurchaseCashProductFailure callback);
	public native String getLaunchInfo();
	public native void setLaunchInfo(String info, String pushToken);
	public native void removeLaunchInfo();
	
    public native boolean initSDK();
    public native void gameLaunched();

	/**
	 * Replaces any earlier instance. getInstance returns null until this has run.
	 */
	public static void createInstance(Activity activity) {
		_sharedInstance = new Pati(activity);
	}
	
	public static Pati getInstance() {
		return _sharedInstance;
	}
	
	public static Facebook getFacebookInstance() {
		return _sharedFacebookInstance;
	}
	
	public static KakaoAPI getKakaoInstance() {
		return _sharedKakaoInstance;
	}
	
	public static GooglePlusAPI getGooglePlusInstance() {
		return _sharedGooglePlusInstance;
	}
	
	/**
	 * _pref stays null until this runs. saveSessionCookie and the don't-open methods dereference
	 * it.
	 */
	public void loadSharedPreferences() {
		_pref = _context.getSharedPreferences("PatiPublishSDKPref", Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getSharedPreferences()
    {
        return _pref;
    }
	
	public Context getContext() {
		return _context;
	}
	
	public Activity getActivity() {
		return (Activity)_context;
	}

	/**
	 * Replaces any earlier Kakao helper, and always returns true.
	 */
	public boolean initKakao(String clientID, String clientSecret) {
		_sharedKakaoInstance = new KakaoAPI(_context, clientID, clientSecret);
		return true;
	}
	
	public boolean initFacebook(Bundle savedInstanceState) {
		_sharedFacebookInstance = new Facebook((Activity)_context, savedInstanceState);
		return true;
	}
	
	public boolean initGooglePlus() {
		return initGooglePlus(null);
	}

	/**
	 * The callback may be null, which is what initGooglePlus() passes.
	 */
	public boolean initGooglePlus(Callback.BuildGoogleApiClient callback) {
		_sharedGooglePlusInstance = new GooglePlusAPI(callback);
		return true;
	}

	/**
	 * Returns false when the package lookup fails, when permissions are missing (GCM is then
	 * skipped), or when no device id is found. Returns true when payment is disabled, because no
	 * store helper is needed then. Otherwise the result comes from the store helper's
	 * createInstance, and an UNKNOWN market gives false. The store is read from _market, so
	 * getMarket must already have matched a code for any helper to be created.
	 */
	private boolean initSDKAndroid() {
		boolean ret = false;
		
		try {
			ApplicationInfo app = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA); 
			// A missing metaData bundle, or a missing flag, leaves payment enabled.
			_disablePayment = app.metaData != null && app.metaData.getBoolean("com.ixberel.api.disablePayment");
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e("libpatisdk", "[PATI] invalid application context");
			return ret;
		}
		
		if (Utility.checkPermissions(_context)) {
			GCMRegistrar.register(_context, Pati.kGCMProjectNumber);
  		
			_deviceId = Utility.getDeviceIdOrMac();
  		
			if (_deviceId == null) {
				Log.e("libpatisdk", "[PATI] internet unavailable");
			}
			else if (isPaymentDisabled()) {
				ret = true;
			}
			else {
				MARKET marketEnum = getMarketEnum();
				switch(marketEnum) {
				case GOOGLE:
					ret = IAPGooglePlay.createInstance(_context);
					break;
				case NSTORE:
					ret = IAPNaver.createInstance(_context);
					break;
				case TSTORE:
					ret = IAPTstore.createInstance((Activity)_context);
					break;
				default:
					break;
				}
			}
  		}
		
		return ret;
	}
	
	/**
	 * The number is stored in the static field before the native initSDK runs, so GCM registration
	 * sees the new value.
	 */
	public boolean initSDK(String projID) {
		Log.i("libpatisdk", "[PATI] gcmProjectNumber: " + projID);
		Pati.kGCMProjectNumber = projID;

		return initSDK();
	}
	
	/**
	 * commit writes synchronously and returns only after the preference file is updated.
	 */
	public void saveSessionCookie(String cookie) {
		SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.putString("LastSessionStr", cookie);
		edit.commit();
	}
	
	/**
	 * Requires initGooglePlus to have run first, because the Google Plus helper is dereferenced
	 * directly.
	 */
	public GoogleApiClient getGoogleApiClient() {
		return _sharedGooglePlusInstance._apiClient;
	}
	
	public void onPause() {
		if (null != _sharedFacebookInstance) {
			_sharedFacebookInstance.onPause();
		}

		// Pairs with startSync in onResume, so cookies are not flushed while the activity is
		// paused.
		CookieSyncManager.getInstance().stopSync();
	}
	

	public void onResume() {
		if (null != _sharedKakaoInstance) {
			_sharedKakaoInstance.onResume();
		}
		
		if (null != _sharedFacebookInstance) {
			_sharedFacebookInstance.onResume();
		}
		
		CookieSyncManager.getInstance().startSync();
	}
	
	public void onStop() {
		if (null != _sharedFacebookInstance) {
			_sharedFacebookInstance.onStop();
		}
	}
	
	public void onDestroy() {
		if (null != _sharedFacebookInstance) {
			_sharedFacebookInstance.onDestroy();
		}

		// Of the stores, only the Google helper is told about destruction.
		if (!isPaymentDisabled()) {
			final MARKET marketEnum = getMarketEnum();
			switch(marketEnum) {
			case GOOGLE:
				if (null != IAPGooglePlay.getInstance()) {
					IAPGooglePlay.getInstance().onDestroy();
				}
				break;

			default:
				break;
			}
		}
	}
	
	public void onSaveInstanceState(Bundle out) {
		if (null != _sharedFacebookInstance) {
			_sharedFacebookInstance.onSaveInstanceState(out);
		}
	}
	
	/**
	 * With the NSTORE market, a result for any of the three Naver request codes is handled by
	 * IAPNaver and returns early. Kakao, Facebook, Google Plus and Photo then never see it. Every
	 * other result, including Google ones after IAPGooglePlay has handled them, is passed to every
	 * helper that exists and to Photo. For example, NSTORE with code 90003 calls only
	 * onRequestProductInfosResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isPaymentDisabled()) {
			
			final MARKET marketEnum = getMarketEnum();
			switch(marketEnum) {
			case GOOGLE:
				if (null != IAPGooglePlay.getInstance()) {
					IAPGooglePlay.getInstance().onActivityResult(requestCode, resultCode, data);
				}
				break;
			case NSTORE:
				if (requestCode == Pati.NAVER_REQUEST_PAYMENT) {
					IAPNaver.getInstance().onRequestPaymentResult(resultCode, data);
					return;
				}
				else if (requestCode == Pati.NAVER_GET_LOCAL_STORED_PURCHASES) {
					IAPNaver.getInstance().onGetLocalStoredPurchasesResult(resultCode, data);
					return;
				}
				else if (requestCode == Pati.NAVER_REQUEST_PRODUCT_INFOS) {
					IAPNaver.getInstance().onRequestProductInfosResult(resultCode, data);
					return;
				}
				break;
			default:
				break;
			}
		}
		
		if (null != _sharedKakaoInstance) {
			_sharedKakaoInstance.onActivityResult(requestCode, resultCode, data);
		}
  	  
		if (null != _sharedFacebookInstance) {
			_sharedFacebookInstance.onActivityResult(requestCode, resultCode, data);
		}
  	  
		if (null != _sharedGooglePlusInstance) {
			_sharedGooglePlusInstance.onActivityResult(requestCode, resultCode, data);
		}

		Photo.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean isPaymentDisabled() {
		return _disablePayment;
	}

	/**
	 * A native 2 becomes KAKAO, and -1 becomes null.
	 */
	public AUTHTYPE getLoggedInAuthType() {
		final int result = getLoggedInAuthTypeNative();
		return result < 0? null: AUTHTYPE.values()[result];
	}


	public String getPushToken() {
		return NotificationReceiver.getPushToken();
	}
	
	/**
	 * The phone and email passed in must be non-null. Nothing is sent when the device values equal
	 * the given ones, or when both device values are empty. Otherwise an empty device value falls
	 * back to the given one. For example, given phone p and email e, a device reading of "" and f
	 * sends phone p and email f. Returns true only when the request is queued. The request's
	 * outcome is only logged, on the pool thread.
	 */
	private boolean updateProfile(String email, String phone) {
		if (!_loggedin) {
			Log.e("libpatisdk", "trying to update profile before login.");
			return false;
		}
		else {
			String newPhone = Utility.getPhoneNumber();
			String newEmail = Utility.getMarketAccount();
			
			if ((phone.equals(newPhone) && email.equals(newEmail)) || (newPhone.equals("") && newEmail.equals(""))) {
				Log.i("libpatisdk", "no profile information to update.");
			}
			else {
				if (newPhone.equals("")) {
					newPhone = phone;
				}
				
				if (newEmail.equals("")) {
					newEmail = email;
				}
				
				JSONObject obj = new JSONObject();
				try {
					obj.put("phone", newPhone);
					obj.put("email", newEmail);
				} 
				catch (JSONException e) {
					Log.e("libpatisdk", "failed to parse profile information.");
					return false;
				}
				
				HttpRequest req = new HttpRequest("/profile/update", true, obj) {
					@Override
					public void onSuccess(JSONObject jsonres) {
						Log.i("libpatisdk", "update profile succeeded.");
					}
					
					@Override
					public void onFailure(int code, String msg, JSONObject other) {
						Log.i("libpatisdk", "update profile failed.(code=[" + code + "],msg=[" + msg + "])");
					}
				};		
				
				ThreadPool.execute(req);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reads the market code from the manifest metadata of the singleton's context. An unknown or
	 * missing code returns "" and leaves _market as it was. A known code is also cached for
	 * getMarketEnum and openCSWebPage. For example, SK returns SK, and the market enum becomes
	 * TSTORE.
	 */
	public String getMarket() {
		String market = "";
		
		try {
			market = Utility.getApplicationMetaData(getInstance().getContext(), "com.ixberel.api.marketData");
			if (!kMarkets.containsKey(market)) {
				market = ""; 
			}
			else {
				_market = market;
			}
		} 
		catch (PackageManager.NameNotFoundException e) {
			market = "";
		}
		
		return market;
	}
	
	public MARKET getMarketEnum() {
		// A market missing from kMarkets is UNKNOWN, so the market switches take their default branch.
		MARKET market = Pati.kMarkets.get(_market);
		return (market != null) ? market : MARKET.UNKNOWN;
	}
	
	/**
	 * Builds the support page address from the game id, the market and the package version. The
	 * uid is appended only when logged in. Always returns true, whether or not the page was
	 * suppressed by checkDontOpenPage.
	 */
	public boolean openCSWebPage() {
		String extraStr = "";
		String url = "http://ask.vendor.example/cs_page/?gameid=" + _gameId + "&market=" + _market + "&ver=" + Utility.getPackageVersion();
		if (_loggedin) {
			extraStr = "&uid=" + _auth.getUid();
		}

		openWebView(url + extraStr, -1);
		
		return true;
	}
	
	/**
	 * PatiWVDontOpen holds a JSON object that maps exact URL strings to expiry times in epoch
	 * seconds. The method returns true (do not open) only while the expiry is strictly later than
	 * now. An expired entry is removed and written back. For example, with an expiry of 1000, the
	 * page is blocked at 999 but opens at 1000. Malformed JSON is logged, and the page opens.
	 */
	private boolean checkDontOpenPage(String url) {
    	if (_pref.contains("PatiWVDontOpen")) {
    		try {
				JSONObject json = new JSONObject(_pref.getString("PatiWVDontOpen", "{}"));
				if (json.has(url)) {
					long leftSeconds = json.optLong(url);
					long now = System.currentTimeMillis() / 1000;
					if (leftSeconds > now) {
						return true;
					}
					else {
						SharedPreferences.Editor edit = _pref.edit();
						json.remove(url);
						edit.putString("PatiWVDontOpen", json.toString());
						edit.commit();
					}
				}
			} 
    		catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return false;
	}
	
	public void openWebView(String url, int orientation) {
		openWebView(url, null, orientation);
	}
	
	/**
	 * The orientation, URL and post data reach WebViewActivity through its static setters rather
	 * than the Intent, so they are set before startActivity.
	 */
	public void openWebView(String url, String data, int orientation) {
		if (!checkDontOpenPage(url)) {
	    	Intent i = new Intent(_context, WebViewActivity.class);
	    	WebViewActivity.setOrientation(orientation);
			WebViewActivity.setUrl(url);
			WebViewActivity.setPostData(data);
	    	((Activity)_context).startActivity(i);
		}
	}
    
	public void openWebViewDialog(final String url, int width, int height) {
		openWebViewDialog(url, null, width, height);
	}
	
	/**
	 * The dialog is built inside runOnUiThread, because window and view work must run on the UI
	 * thread. The window is shifted right by half the close button margin. A null data value loads
	 * the page with a GET. Otherwise the encoded data is posted as the request body.
	 */
	public void openWebViewDialog(final String url, final String data, final int width, final int height) {
		if (!checkDontOpenPage(url)) {
			((Activity)_context).runOnUiThread(new Runnable() {
				@Override
		    	public void run() {
			    	WebViewDialog dlg = new WebViewDialog(_context, width, height);
			    	WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
			    	lp.x += WebViewDialog.closeButtonMargin / 2;
			    	dlg.getWindow().setAttributes(lp);
			    	
			    	Log.d("libpatisdk", "[PATI] postData: " + data);
			    	
			    	if (data == null) {
			    		dlg.webview.loadUrl(url);
			    	}
			    	else {
			    		dlg.webview.postUrl(url, EncodingUtils.getBytes(data, "BASE64"));
			    	}
			    	
			    	dlg.show();
		    	}
			});
		}
	}
	
	/**
	 * A null url clears the whole map, while any other url removes only its own entry. Removing an
	 * absent key leaves the JSON unchanged. If the stored JSON is malformed, the error is logged
	 * and nothing is written.
	 */
	public void removeDontOpenCache(final String url) {
		if (url != null) {
			try {
		    	JSONObject json = new JSONObject(_pref.getString("PatiWVDontOpen", "{}"));
		    	json.remove(url);
		    	
		    	SharedPreferences.Editor edit = _pref.edit();
		    	edit.putString("PatiWVDontOpen", json.toString());
		    	edit.commit();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			SharedPreferences.Editor edit = _pref.edit();
			edit.remove("PatiWVDontOpen");
			edit.commit();
		}
	}
	
	/**
	 * The expiry is the current time in seconds plus the given seconds, and it overwrites any
	 * earlier entry. For example, at 1,000,000 with 86,400 seconds, the URL stays blocked until
	 * the clock passes 1,086,400. A zero or negative value is already expired, and
	 * checkDontOpenPage removes it.
	 */
	public void setDontOpenForTime(String url, long seconds) {
    	try {
	    	JSONObject json = new JSONObject(_pref.getString("PatiWVDontOpen", "{}"));
	    	json.put(url, System.currentTimeMillis() / 1000 + seconds);
	    	
	    	SharedPreferences.Editor edit = _pref.edit();
	    	edit.putString("PatiWVDontOpen", json.toString());
	    	edit.commit();
		}
    	catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false without a Facebook helper. Otherwise the request is bound to the prepared
	 * session and queued, so true means queued, not succeeded. A session failure is only logged.
	 */
	public boolean executeAsyncFacebookRequest(Request request) {
		if (null == _sharedFacebookInstance) {
			Log.e("libpatisdk", "facebook instance not initiated");
			return false;
		}
		
		Session session = _sharedFacebookInstance.prepareSession();
		request.setSession(session);
		_sharedFacebookInstance.addRequest(session, new Facebook.RequestWithCallback(request) {
			@Override
			public void SessionFailure(SessionState state, Exception exception) {
				Log.e("libpatisdk", "[PATI] session is not valid");
			}
		});
		
		return true;
	}
	
	/**
	 * The Bundle variant passes null for every named field. The field variant passes a null
	 * Bundle. Both return false only when Facebook is not initialised.
	 */
	public boolean showFacebookFeedDialog(Bundle parameters, Callback.FacebookDialogAction callback) {
		if (null == _sharedFacebookInstance) {
			Log.e("libpatisdk", "facebook instance not initiated");
			return false;
		}
		
		_sharedFacebookInstance.publishFeedByDialog(parameters, null, null, null, null, null, callback);
		return true;
	}
	
	public boolean showFacebookFeedDialog(String name, String caption, String description, String link, String picture, Callback.FacebookDialogAction callback) {
		if (null == _sharedFacebookInstance) {
			Log.e("libpatisdk", "facebook instance not initiated");
			return false;
		}
		
		_sharedFacebookInstance.publishFeedByDialog(null, name, caption, description, link, picture, callback);
		return true;
	}
	
	/**
	 * Mirrors the feed dialogs: either the Bundle or the title and message reach requestByDialog,
	 * and the other side is null.
	 */
	public boolean showFacebookRequestDialog(Bundle parameters, Callback.FacebookDialogAction callback) {
		if (null == _sharedFacebookInstance) {
			Log.e("libpatisdk", "facebook instance not initiated");
			return false;
		}
		
		_sharedFacebookInstance.requestByDialog(parameters, null, null, callback);
		return true;
	}
	
	public boolean showFacebookRequestDialog(String title, String message, Callback.FacebookDialogAction callback) {
		if (null == _sharedFacebookInstance) {
			Log.e("libpatisdk", "facebook instance not initiated");
			return false;
		}
		
		_sharedFacebookInstance.requestByDialog(null, title, message, callback);
		return true;
	}
}
