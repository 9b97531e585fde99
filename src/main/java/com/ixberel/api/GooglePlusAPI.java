/*
 * Wraps a Google API client for Plus sign-in, sign-out and access revocation, and reports each
 * outcome to a callback as a JSON string. Login connects the client or reuses an existing
 * connection. Once connected, GoogleApiConnectSucceeded puts the profile id, URL and account name
 * into _userInfo, and GetTokenAndCompleteLogin then fetches an OAuth token in the background and
 * hands the finished JSON to the pending login callback. When a connection error or a token
 * request needs user action, a system screen is launched, so the host activity must forward
 * onActivityResult for the flow to continue. _loginCallback holds the one login in progress, and
 * login failures clear it together with _userInfo.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusAPI implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes for the activities this class launches; onActivityResult uses them to tell
     * which flow a result belongs to.
     */
    private static final int	REQUEST_RESOLVE_ERROR		 		= 10101;
	private static final int	REQUEST_RESOLVE_SIGN_IN_REQUIRED	= 10102;
	private static final int	REQUEST_AUTH_CODE				 	= 20100;
	
    private Callback.GooglePlusCallback _loginCallback				= null;
	/**
	 * Set while a resolution screen is showing, so further onConnectionFailed calls don't launch a
	 * second one; cleared in onActivityResult or when launching the resolution throws.
	 */
	private boolean 			_resolvingError						= false;
	private JSONObject 			_userInfo							= null;
	
	protected    GoogleApiClient _apiClient; 
	private static String 		requiredScope[]						= { "https://www.googleapis.com/auth/plus.login" };
	/**
	 * Joins the scopes after "oauth2:" with spaces, and trim drops the space left after the last
	 * one; with the single scope here the result is "oauth2:" followed directly by that scope.
	 */
	private static String GetScope() {
		String scopes = "oauth2:";
		for(String scope : requiredScope)
			scopes += scope + " ";
		return scopes.trim();
	}
	
	/**
	 * The optional callback can add APIs or scopes to the builder before build; null keeps the
	 * Plus API with its login and profile scopes.
	 */
	public GooglePlusAPI(Callback.BuildGoogleApiClient callback)
	{
		// setup api client
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(Pati.getInstance().getContext(), this, this)
    			.addApi(Plus.API)
    			.addScope(Plus.SCOPE_PLUS_LOGIN)
    			.addScope(Plus.SCOPE_PLUS_PROFILE);
		
		if(callback != null)
			callback.onBuild(builder);
		
		_apiClient = builder.build();
	}
	
    /**
     * On success the callback gets a JSON object with profile_url, id, accountName and token.
     */
    public void Login(Callback.GooglePlusCallback callback) {

		// a call in progress is failed and dropped; the requested one goes on
    	if(_loginCallback != null) {
    		CallFailure(_loginCallback, PATI_DEFINED_ERROR.LOGIN_IS_IN_PROGRESS);
    		_loginCallback = null;
    	}
    	
    	// store callback
    	_loginCallback = callback;
    	
		// An existing connection is reused instead of connecting again; a connect under way
		// answers through onConnected.
		if(_apiClient.isConnected())
		    GoogleApiConnectSucceeded();
		else if(!_apiClient.isConnecting())
			_apiClient.connect();
    }
    
    public void Logout(Callback.GooglePlusCallback callback) {

    	// a call in progress is failed and dropped; the requested one goes on
    	if(_loginCallback != null) {
    		CallFailure(_loginCallback, PATI_DEFINED_ERROR.LOGIN_IS_IN_PROGRESS);
    		_loginCallback = null;
    	}
    	
    	// Only a connected client can log out; clearing the default account before disconnecting
    	// means the next connect must pick an account again.
    	if(_apiClient.isConnected()) {
    		Plus.AccountApi.clearDefaultAccount(_apiClient);
    		_apiClient.disconnect();
    		_userInfo = null;
    		// The success callback is invoked directly on the caller's thread, while failures are
    		// posted to the UI thread by CallFailure.
    		callback.onGooglePlusCallbackSuccess("{}");
    	}
    	else {
    		CallFailure(callback, PATI_DEFINED_ERROR.LOGIN_REQUIRED);
    	}
    }
    
    /**
     * Unlike Logout, this leaves any pending login callback untouched.
     */
    public void Unregister(final Callback.GooglePlusCallback callback) {
    	if(_apiClient.isConnected()) {
    		Plus.AccountApi.clearDefaultAccount(_apiClient);
    		
    		// Revocation completes asynchronously, so success or failure is reported from the
    		// result callback rather than from this method.
    		Plus.AccountApi.revokeAccessAndDisconnect(_apiClient).setResultCallback(
    			new ResultCallback<com.google.android.gms.common.api.Status>() {
    				@Override
    				public void onResult(com.google.android.gms.common.api.Status stat) {
    					if(stat.isSuccess()) {
	    					// The client is disconnected here only if it is still connected.
	    					if(_apiClient.isConnected())
	    						_apiClient.disconnect();
	    		    		
	    					_userInfo = null;
	    		    		callback.onGooglePlusCallbackSuccess("{}");
	    		    	}
	    		    	else
	    		    		CallFailure(callback, PATI_DEFINED_ERROR.REVOKE_GOOGLE_PLUS_ACCOUNT_FAILED);
    				}
    			});
    	}
    	else {
    		CallFailure(callback, PATI_DEFINED_ERROR.LOGIN_REQUIRED);
    	}
    }
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request codes not launched by this class fall through both checks and are ignored.
	    if (requestCode == REQUEST_RESOLVE_ERROR || requestCode == REQUEST_RESOLVE_SIGN_IN_REQUIRED) {
            _resolvingError = false;
            if (resultCode == Activity.RESULT_OK) {

            	// If the error resolution was successful we should continue
	            // processing errors.
	            if (!_apiClient.isConnecting() && !_apiClient.isConnected())
		            _apiClient.connect();
	            
            } else {

            	PATI_DEFINED_ERROR error = PATI_DEFINED_ERROR.UNKNOWN_ERROR;
            	
            	// a failed sign-in resolution means the user canceled the select account dialog
            	if (requestCode == REQUEST_RESOLVE_SIGN_IN_REQUIRED)
            		error = PATI_DEFINED_ERROR.USER_CANCELED;

            	CallLoginFailure(error);
            	
            }
        }
		// This is the consent screen launched from GetTokenAndCompleteLogin; on OK the token fetch
		// runs again with the _userInfo and _loginCallback kept from before.
		if(requestCode == REQUEST_AUTH_CODE) {
			if(resultCode == Activity.RESULT_OK)
				GetTokenAndCompleteLogin();
			else {
				CallLoginFailure(PATI_DEFINED_ERROR.USER_CANCELED);
			}
		}
	}

	@Override
	public void onConnected(Bundle result) {
    	if(result != null)
	        Log.d("libpatisdk", "onConnected success: " + result.toString());
    	else
    		Log.d("libpatisdk", "onConnected success: bundle is null");
		
	    GoogleApiConnectSucceeded();
	}
    
	@Override
	public void onConnectionSuspended(int cause) {
		// A suspension is only logged; the pending login callback stays set.
		Log.d("libpatisdk", "[PATI] google+ login suspended.");
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	    // A missing Play Services install is reported at once, without trying a resolution.
	    if (result.getErrorCode() == ConnectionResult.SERVICE_MISSING) {
	        CallLoginFailure(PATI_DEFINED_ERROR.GOOGLE_PLAY_SERVICE_MISSING);
	    } else if (!_resolvingError) {
	        if (result.hasResolution()) {
	            try {
	                _resolvingError = true;
	                int requestCode;
	                // SIGN_IN_REQUIRED gets its own code, so a cancel of the account picker is
	                // reported as USER_CANCELED instead of UNKNOWN_ERROR.
	                switch (result.getErrorCode()) {
	                	case ConnectionResult.SIGN_IN_REQUIRED:
	                		requestCode = REQUEST_RESOLVE_SIGN_IN_REQUIRED;
	                		break;
	                	default:
	                		requestCode = REQUEST_RESOLVE_ERROR;
	                		break;
	                }
	                	                
	                // The Pati context must be an Activity, otherwise this cast throws.
	                result.startResolutionForResult((Activity) Pati.getInstance().getContext(), requestCode);
	                
	            } catch (IntentSender.SendIntentException e) {
	                // There was an error with the resolution intent. Try again.
	            	_resolvingError = false;
	                _apiClient.connect();
	            }
	        } else {
		    	// The raw error code becomes the code string; for example, error 7 gives "GOOG7".
		    	CallLoginFailure("GOOG" + result.getErrorCode(), "google play service can't resolve connection error. need to check error code");
	        }
	    }
	}
	
	private void GoogleApiConnectSucceeded() {

	     // A connection with no pending login, for example one finished after the callback was
	     // already failed, is only logged.
	     if(_loginCallback != null) {
	    	 try {
	    		Person profileInfo = Plus.PeopleApi.getCurrentPerson(_apiClient);
	    		String accountName = Plus.AccountApi.getAccountName(_apiClient).toString();
	    		 
	    		// _userInfo is rebuilt for every login; the token is added to it later, in
	    		// GetTokenAndCompleteLogin.
	    		_userInfo = new JSONObject();
	    		_userInfo.put("profile_url", profileInfo.getUrl());
	    		_userInfo.put("id", 		 profileInfo.getId());
	    		_userInfo.put("accountName", accountName);
	    		
				GetTokenAndCompleteLogin();
				
			} catch(JSONException e) {
				CallLoginFailure(PATI_DEFINED_ERROR.INVALID_JSON);
			} catch(Exception e) {
				e.printStackTrace();
				CallLoginFailure(PATI_DEFINED_ERROR.UNKNOWN_ERROR);
			}
	     } else {
	    	 Log.w("libpatisdk", "[PATI] google+ warning: _loginCallback is null!");
	     }
	}

	private void GetTokenAndCompleteLogin() {

		// getToken blocks, so it runs on an AsyncTask worker thread.
		new AsyncTask<Object,Void,Object>() {
		    @Override
		    protected Object doInBackground(Object... params) {
		        try { 
		        	String accountName 	= Plus.AccountApi.getAccountName(_apiClient).toString();
		            String token 		= GoogleAuthUtil.getToken(Pati.getInstance().getContext(), accountName, GetScope());
		            
		            _userInfo.put("token", token);
		            // The success callback runs on this worker thread; the callback is then
		            // cleared so the login counts as finished.
		            _loginCallback.onGooglePlusCallbackSuccess(_userInfo.toString());
		            _loginCallback = null;
		        } 
		        catch (UserRecoverableAuthException e) {
		        	((Activity)Pati.getInstance().getContext()).startActivityForResult(e.getIntent(), REQUEST_AUTH_CODE);
		        	return null;
		        } 
		        catch (Exception e) {
		        	PATI_DEFINED_ERROR error = PATI_DEFINED_ERROR.GET_GOOGLE_AUTH_TOKEN_FAILED;
		        	String errorMsg = error.getErrorMsg();
		        	
		        	e.printStackTrace();
		        	// Appends the exception text to the fixed message, giving "exception in
		        	// getting google+ auth token: " followed by that text.
		        	errorMsg = String.format("%s: %s", errorMsg, e.getLocalizedMessage());
		        	
			        CallLoginFailure(error.getErrorCode(), errorMsg);
		        }
		        return null;
		    }
		}.execute();
	}
	

	/**
	 * Each error carries a negative code and a message; getErrorCode prefixes "PATI", so
	 * LOGIN_REQUIRED yields "PATI-3".
	 */
	private enum PATI_DEFINED_ERROR {
	    
		GOOGLE_PLAY_SERVICE_MISSING	(-1,	"google play service missing"),
		LOGIN_IS_IN_PROGRESS		(-2,	"Google plus login is in progress"),
		LOGIN_REQUIRED				(-3,	"Google plus login is required"), 
		USER_CANCELED				(-4,	"user canceled to select account"),
		INVALID_JSON				(-5,	"invalid json error"),
		GET_GOOGLE_AUTH_TOKEN_FAILED(-6,	"exception in getting google+ auth token"),
		REVOKE_GOOGLE_PLUS_ACCOUNT_FAILED(-7, "revoking google plus access is failed"),
		UNKNOWN_ERROR				(-999, 	"unknown error occured"); 

		private final int	_code;
		private final String _message;
		
		private PATI_DEFINED_ERROR(int code, String message) {
			_code = code;
			_message = message;
		}
		
		public String getErrorCode() { return "PATI" + _code; }
		public String getErrorMsg()  { return _message; }
	}
	
    private void CallLoginFailure(PATI_DEFINED_ERROR error) {
    	CallLoginFailure(error.getErrorCode(), error.getErrorMsg());
    }

    /**
     * Fails and clears the pending login, including _userInfo; with no pending login it only logs
     * a warning.
     */
    private void CallLoginFailure(String errorCode, String errorMsg) {
    	if(_loginCallback != null) {
    		CallFailure(_loginCallback, errorCode, errorMsg);
	    	_userInfo 		= null;
	    	_loginCallback 	= null;
    	}
    	else {
    		Log.w("libpatisdk", "[PATI] google+ warning: _loginCallback is null!");
    	}
    }
    
    private static void CallFailure(final Callback.GooglePlusCallback callback, PATI_DEFINED_ERROR error) {
    	CallFailure(callback, error.getErrorCode(), error.getErrorMsg());
    }
    
    /**
     * Builds {"code","msg"} and posts the failure to the UI thread through the Pati context, which
     * must be an Activity.
     */
    private static void CallFailure(final Callback.GooglePlusCallback callback, final String errorCode, final String errorMsg) {
    	try {
    		final JSONObject json = new JSONObject();
    		json.put("code", errorCode);
    		json.put("msg",  errorMsg);
    		
    		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onGooglePlusCallbackFailure(json.toString());
				}
    		});
    	}
    	catch(JSONException e) {
    		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		// This fallback uses the keys errorCode and errorMsg rather than code and msg.
		    		callback.onGooglePlusCallbackFailure("{ \"errorCode\":\"PATI_6\", \"errorMsg\":\"invalid json\" }");
				}
    		});
    	}
    }

}
