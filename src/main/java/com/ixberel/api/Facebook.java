/*
 * Wraps the Facebook SDK session, Graph requests and dialogs for one activity. Each public
 * operation first calls prepareSession, then hands its work to addRequest or addDialog. Work runs
 * at once on the UI thread if the session is already open, or waits in a queue otherwise. Every
 * session status change goes through SessionStatusCallback into onSessionStateChange. When the
 * session opens, that method runs all queued work; when it closes, it reports failure to each
 * queued request and dialog. The activity must forward its lifecycle calls and onActivityResult
 * here so UiLifecycleHelper and native share dialog results keep working.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Facebook {

	/**
	 * Created with _statusCallback, so session changes it observes also reach
	 * onSessionStateChange.
	 */
	private UiLifecycleHelper _uiHelper;
	/**
	 * Maps a native share dialog's request code to the caller's callback. An entry is added when
	 * the FEED dialog is presented and removed in onActivityResult after one error or completion.
	 */
	private SparseArray<Callback.FacebookDialogAction> _dialogCallbacks;
	private Session.StatusCallback _statusCallback;
	private Activity _activity;
	/**
	 * Requests waiting for the session to open. Each entry leaves the list when
	 * onSessionStateChange either executes it or fails it.
	 */
	private List<RequestWithCallback> _reqList;
	/**
	 * Dialogs waiting for the session to open, drained the same way as _reqList.
	 */
	private List<DialogHelper> _dialogList;

	/**
	 * Pairs a Graph request with the action to take if the session closes before the request can
	 * run. SessionFailure is called only from the closed branch of onSessionStateChange.
	 */
	public static abstract class RequestWithCallback {
		public Request request;
		public RequestWithCallback(Request request) {
			this.request = request;
		}
		public abstract void SessionFailure(SessionState state, Exception excep);
	}

	private enum DIALOG_TYPE {
		REQUEST,
		FEED,
	}

	private class DialogHelper {
		private final DIALOG_TYPE _type;
		private Bundle _parameters;
		private Callback.FacebookDialogAction _callback;

		public DialogHelper(DIALOG_TYPE type, Bundle parameters, Callback.FacebookDialogAction callback) {
			_type = type;
			_parameters = parameters;
			_callback = callback;
		}

		/**
		 * REQUEST always uses a web dialog on the given session. FEED uses the native share dialog
		 * when it can be presented, and otherwise falls back to a web feed dialog after a fresh
		 * login.
		 */
		public void show(Activity activity, final Session session) {
			switch(_type) {
			case REQUEST:
			{
				WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(_activity, session, _parameters);
				builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							// userCanceled is true only when the SDK reports a
							// FacebookOperationCanceledException; the error message is passed
							// through.
							_callback.onFacebookDialogActionFailure((error instanceof FacebookOperationCanceledException), error.getMessage());
						} else {
							final String requestId = values.getString("request");
							// A dialog that completes without a "request" id, for example one the
							// user closed, is reported as a cancellation.
							if (requestId != null) {
								_callback.onFacebookDialogActionSuccess(requestId);
							} else {
								_callback.onFacebookDialogActionFailure(true, "user canceled request");
							}
						}
					}
				});
				WebDialog dialog = builder.build();
				dialog.show();
			}
			break;
			case FEED:
			{
				if (FacebookDialog.canPresentShareDialog(_activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
					FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(_activity);
					if (_parameters.containsKey("name"))		builder.setName(_parameters.getString("name"));
					if (_parameters.containsKey("caption"))		builder.setCaption(_parameters.getString("caption"));
					if (_parameters.containsKey("description"))	builder.setDescription(_parameters.getString("description"));
					if (_parameters.containsKey("link"))		builder.setLink(_parameters.getString("link"));
					if (_parameters.containsKey("picture"))		builder.setPicture(_parameters.getString("picture"));
					// present returns a pending call. Its request code is how onActivityResult
					// later finds this callback.
					FacebookDialog.PendingCall pendingCall = builder.build().present();
					_dialogCallbacks.put(pendingCall.getRequestCode(), _callback);
					// Tracking the call lets UiLifecycleHelper deliver the dialog's outcome
					// through onActivityResult.
					_uiHelper.trackPendingDialogCall(pendingCall);
				} else {
					// The token is cleared and login runs again, so the web feed dialog is built
					// on a newly opened session.
					session.closeAndClearTokenInformation();
					login(new FacebookCallback.Login() {
						@Override
						public void onLoginSuccess(String uid, String access_token, JSONObject facebook_info) {
							// Reads the active session instead of the captured one, because
							// prepareSession inside login can replace it.
							WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(_activity, Session.getActiveSession(), _parameters);
							builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
								@Override
								public void onComplete(Bundle values, FacebookException error) {
									if (error != null) {
										_callback.onFacebookDialogActionFailure((error instanceof FacebookOperationCanceledException), error.getMessage());
									} else {
										// The web feed dialog returns the post id under "post_id".
										// A missing id is treated as the user cancelling.
										final String postId = values.getString("post_id");
										if (postId != null) {
											_callback.onFacebookDialogActionSuccess(postId);
										} else {
											_callback.onFacebookDialogActionFailure(true, "user canceled request");
										}
									}
								}
							});
							WebDialog dialog = builder.build();
							dialog.show();
						}
						@Override
						public void onLoginFailure(String error) {
							_callback.onFacebookDialogActionFailure(false, error);
						}
					});
				}
			}
			break;
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public Facebook(Activity activity, Bundle savedInstanceState) {
		_activity = activity;
		// Synchronized lists are used because addRequest and addDialog may append while
		// onSessionStateChange iterates. That iteration also locks the list, as a synchronized
		// list's iterator requires.
		_reqList = Collections.synchronizedList(new ArrayList<RequestWithCallback>());
		_dialogList = Collections.synchronizedList(new ArrayList<DialogHelper>());
		_dialogCallbacks = new SparseArray<Callback.FacebookDialogAction>();
		_statusCallback = new SessionStatusCallback();
		_uiHelper = new UiLifecycleHelper(activity, _statusCallback);
		// Must run before any other lifecycle call is forwarded to the helper.
		_uiHelper.onCreate(savedInstanceState);
	}

	public void onPause() {
		_uiHelper.onPause();
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		// An opened or closed session is re-dispatched on resume, so work queued while paused is
		// run or failed before the helper resumes.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		_uiHelper.onResume();
	}

	public void onStop() {
		_uiHelper.onStop();
	}
	
	public void onDestroy() {
		_uiHelper.onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		_uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Each callback is removed after its single dispatch, so a request code triggers its callback
	 * at most once through this path.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		_uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Callback.FacebookDialogAction callback = _dialogCallbacks.get(pendingCall.getRequestCode());
				if (callback != null) {
					callback.onFacebookDialogActionFailure(false, error.getMessage());
					_dialogCallbacks.remove(pendingCall.getRequestCode());
				}
			}
			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Callback.FacebookDialogAction callback = _dialogCallbacks.get(pendingCall.getRequestCode());
				if (callback != null) {
					String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
					// Gesture "post" means success with the post id. Any other gesture, including
					// null, is a failure, flagged as cancelled only for "cancel". For example,
					// "cancel" becomes onFacebookDialogActionFailure(true, "cancel").
					if ("post".equals(gesture)) {
						callback.onFacebookDialogActionSuccess(FacebookDialog.getNativeDialogPostId(data));
					} else {
						callback.onFacebookDialogActionFailure("cancel".equals(gesture), gesture);
					}
					_dialogCallbacks.remove(pendingCall.getRequestCode());
				}
			}
		});
	}
	
	public Session prepareSession() {
		Session session = Session.getActiveSession();
		// With no session, or with one already opened or closed, a new active session is opened
		// with login UI allowed. A session that exists but is not yet opened is opened for read
		// with public_profile and user_friends. The returned session may still be opening, so
		// callers defer their work through addRequest or addDialog.
		if (session == null || session.isOpened() || session.isClosed()) {
			session = Session.openActiveSession(_activity, true, _statusCallback);
		} else {
			session.openForRead(new Session.OpenRequest(_activity)
				.setPermissions(Arrays.asList("public_profile", "user_friends"))
				.setCallback(_statusCallback));
		}
		return session;
	}
	
	public void addRequest(final Session session, final RequestWithCallback req) {
		// An open session runs the request at once on the UI thread; otherwise it waits in
		// _reqList for onSessionStateChange.
		if (session.isOpened()) {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					req.request.executeAsync();
				}
			});
		} else {
			_reqList.add(req);
		}
	}
	
	public void addDialog(final Session session, final DialogHelper dialogHelper) {
		if (session.isOpened()) {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialogHelper.show(_activity, session);
				}
			});
		} else {
			_dialogList.add(dialogHelper);
		}
	}

	/**
	 * On success the caller receives the user id, the session's access token, and a JSON object
	 * with fbname and, when present, fbpic.
	 */
	public void login(final FacebookCallback.Login fbCallback) {
		final Session session = prepareSession();
		final Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
		  @Override
		  public void onCompleted(GraphUser user, Response response) {
			  // With no user, the failure text is the raw response body, or "unknown error" when
			  // there is no response.
			  if (user == null) {
					fbCallback.onLoginFailure((response != null) ? (response.getRawResponse()) : "unknown error");
			  } else if (response.getError() != null) {
					String errorMsg = String.format(
                  	    "%d, %s", 
                  	    response.getError().getErrorCode(), 
                  	    response.getError().getErrorMessage());
					fbCallback.onLoginFailure(errorMsg);
			  } else {
				  JSONObject fbinfos = new JSONObject();
				  try {
					  try {
						  // The picture URL sits under picture.data.url. The NullPointerException
						  // is caught so that a missing picture still gives a successful login
						  // with only fbname.
						  fbinfos.put("fbpic", user.getPropertyAs("picture", GraphObject.class).getPropertyAs("data", GraphObject.class).getProperty("url").toString());
					  } catch (NullPointerException e) {
						  Log.e("libpatisdk", "get facebook pic url failed");
					  }
					  fbinfos.put("fbname", user.getName());
				  }
				  catch (JSONException e) {
					  Log.e("libpatisdk", e.getMessage());
				  }
				  fbCallback.onLoginSuccess(user.getId(), session.getAccessToken(), fbinfos);
			  }
		  }
		});

		Bundle params = new Bundle();
		// Limits the me request to id, name and picture, which are the fields read in the
		// callback.
		params.putString("fields", "id, name, picture");
		request.setParameters(params);

		// will call request when session is opened
		addRequest(session, new RequestWithCallback(request) {
			@Override
			public void SessionFailure(SessionState state, Exception excep) {
				if (excep instanceof FacebookOperationCanceledException) {
					fbCallback.onLoginFailure("user canceled");
					return;
				}
				fbCallback.onLoginFailure(String.valueOf(state));
			}
		});
	}

	/**
	 * Two Graph calls are chained. App-using friends come from me/friends, and only after that
	 * succeeds is me/invitable_friends queued. Success delivers two objects keyed by Facebook id,
	 * each value holding fbname and fbpic.
	 */
	public void getFriend(final FacebookCallback.GetFriends fbCallback) {
		Session session = prepareSession();

		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");
		params.putInt("limit", 5000);

		final Request appFriendsRequest = Request.newGraphPathRequest(session, "me/friends", null);
		final Request nonAppFriendsRequest = Request.newGraphPathRequest(session, "me/invitable_friends", null);

		appFriendsRequest.setParameters(params);
		nonAppFriendsRequest.setParameters(params);

		appFriendsRequest.setCallback(new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				try {
					if (response.getError() != null) {
						String errorMsg = String.format(
	                  	    "%d, %s", 
	                  	    response.getError().getErrorCode(), 
	                  	    response.getError().getErrorMessage());
						fbCallback.onGetFriendsFailure(errorMsg);
					} else {
						JSONObject app_finfos = new JSONObject();
						{
							@SuppressWarnings("unchecked")
							List<GraphUser> users = response.getGraphObject().getPropertyAsList("data", GraphUser.class);
							for (GraphUser user : users) {
								String fbid = user.getId();
								String fbname = user.getName();
								// Unlike login, a missing picture here throws. The catch
								// (Exception) below turns that into onGetFriendsFailure with
								// e.toString().
								String fbpic = user.getPropertyAs("picture", GraphObject.class).getPropertyAs("data", GraphObject.class).getProperty("url").toString();
								JSONObject t = new JSONObject();
								t.put("fbname", fbname);
								t.put("fbpic", fbpic);
								app_finfos.put(fbid, t);
							}
						}
						// The second callback is attached only on this success branch, so an error
						// in the first call never issues the second request.
						nonAppFriendsRequest.setCallback(new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								try {
									if (response.getError() != null) {
										String errorMsg = String.format(
					                  	    "%d, %s", 
					                  	    response.getError().getErrorCode(), 
					                  	    response.getError().getErrorMessage());
										fbCallback.onGetFriendsFailure(errorMsg);
									} else {
										JSONObject nonapp_finfos = new JSONObject();
										{
											@SuppressWarnings("unchecked")
											List<GraphUser> users = response.getGraphObject().getPropertyAsList("data", GraphUser.class);
											for (GraphUser user : users) {
												String fbid = user.getId();
												String fbname = user.getName();
												String fbpic = user.getPropertyAs("picture", GraphObject.class).getPropertyAs("data", GraphObject.class).getProperty("url").toString();
												JSONObject t = new JSONObject();
												t.put("fbname", fbname);
												t.put("fbpic", fbpic);
												nonapp_finfos.put(fbid, t);
											}
										}
										// The success callback fires only from the second
										// response, once both maps are filled.
										fbCallback.onGetFriendsSuccess(app_finfos, nonapp_finfos);
									}
								} catch (JSONException e) {
									fbCallback.onGetFriendsFailure("invalid json error");
								} catch (Exception e) {
									fbCallback.onGetFriendsFailure(e.toString());
								}
							}
						});
						// The session is normally open by now, so addRequest runs this request
						// immediately.
						addRequest(session, new RequestWithCallback(nonAppFriendsRequest) {
							@Override
							public void SessionFailure(SessionState state, Exception excep) {
								if (excep instanceof FacebookOperationCanceledException) {
									fbCallback.onGetFriendsFailure("user canceled");
									return;
								}
								fbCallback.onGetFriendsFailure(String.valueOf(state));
							}
						});
					}
				} catch (JSONException e) {
					fbCallback.onGetFriendsFailure("invalid json error");
				} catch (Exception e) {
					fbCallback.onGetFriendsFailure(e.toString());
				}
			}
		});

		addRequest(session, new RequestWithCallback(appFriendsRequest) {
			@Override
			public void SessionFailure(SessionState state, Exception excep) {
				if (excep instanceof FacebookOperationCanceledException) {
					fbCallback.onGetFriendsFailure("user canceled");
					return;
				}
				fbCallback.onGetFriendsFailure(String.valueOf(state));
			}
		});

	}

	public void publishFeedByDialog(Bundle parameters, String name, String caption, String description, 
			String link, String picture, Callback.FacebookDialogAction callback) {
		// A null bundle is replaced by an empty one. Each non-null argument overwrites the same
		// key in the caller's bundle; null arguments leave existing values alone.
		if (parameters == null) parameters = new Bundle();
		if (null != name)		parameters.putString("name", name);
		if (null != caption) 	parameters.putString("caption", caption);
		if (null != description)parameters.putString("description", description);
		if (null != link)		parameters.putString("link", link);
		if (null != picture)	parameters.putString("picture", picture);

		Session session = prepareSession();
		addDialog(session, new DialogHelper(DIALOG_TYPE.FEED, parameters, callback));
	}

	public void requestByDialog(Bundle parameters, String title, String message, Callback.FacebookDialogAction callback) {
		// Same merging rule as publishFeedByDialog, for the message and title keys.
		if (parameters == null) parameters = new Bundle();
		if (null != message) 	parameters.putString("message", message);
		if (null != title)		parameters.putString("title", title);

		Session session = prepareSession();
		addDialog(session, new DialogHelper(DIALOG_TYPE.REQUEST, parameters, callback));
	}
	
	public void logout() {
		Session session = Session.getActiveSession();
		// Clears the stored token only when the session is not already closed.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}
	
	/**
	 * Works only with an already-open session; otherwise it logs and returns. A DELETE on
	 * me/permissions is sent, and the session is closed and its token cleared whatever the
	 * response.
	 */
	public void unregister() {
		// Graph API
		final Session session = Session.getActiveSession();
		if (!session.isOpened()) {
			Log.e("libpatisdk", "[PATI] session is not valid for facebook unregister");
			return;
		}
		
		Request request = Request.newGraphPathRequest(session, "me/permissions", null);
		request.setHttpMethod(HttpMethod.DELETE);
		request.setCallback(new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				session.closeAndClearTokenInformation();
			}
		});

		// will call request when session is opened
		addRequest(session, new RequestWithCallback(request) {
			@Override
			public void SessionFailure(SessionState state, Exception excep) {
				Log.e("libpatisdk", "[PATI] session is not valid for facebook unregister");
			}
		});
	}

	public boolean isGrantedPermission(String permissionName) {
		Session session = Session.getActiveSession();
		// A closed session returns false without asking the SDK.
		if (session.isClosed()) {
			Log.w("libpatisdk", "facebook permission check require facebook login");
			return false;
		}
		return session.isPermissionGranted(permissionName);
	}

	/**
	 * The result is a JSON array string of objects holding status and permission. Any exception
	 * while reading the response, such as a missing graph object, becomes onGetPermissionFailure.
	 * If the session closes first, the failure is only logged and the callback is never called.
	 */
	public void getPermissions(final FacebookCallback.GetPermissions callback) {
		// Graph API
		final Session session = prepareSession();
		
		Request request = Request.newGraphPathRequest(session, "me/permissions", null);
		request.setHttpMethod(HttpMethod.GET);
		request.setCallback(new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				try {
					JSONArray jArr = new JSONArray();
					for (GraphObject obj : response.getGraphObject().getPropertyAsList("data", GraphObject.class)) {
						JSONObject jObj = new JSONObject();
						jObj.put("status", obj.getProperty("status"));
						jObj.put("permission", obj.getProperty("permission"));
						jArr.put(jObj);
					}
					callback.onGetPermissionSuccess(jArr.toString());
				} catch (Exception e) {
					callback.onGetPermissionFailure(e.getMessage());
				}
			}
		});

		// will call request when session is opened
		addRequest(session, new RequestWithCallback(request) {
			@Override
			public void SessionFailure(SessionState state, Exception excep) {
				Log.e("libpatisdk", "[PATI] session is not valid");
			}
		});
	}

	/**
	 * Success is reported as soon as the permission request is issued, not when the user answers.
	 * Failure is reported only if issuing the request throws.
	 */
	public void reAskForDeclinedPermission(String permissionName, FacebookCallback.ReAskPermission callback) {
		final Session session = prepareSession();

		try {
			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(_activity, new String[] { permissionName });
			session.requestNewReadPermissions(request);
			callback.onReAskPermissionSuccess();
		} catch (Exception e) {
			callback.onReAskPermissionFailure(e.getMessage());
		}
	}

	// implementation for Session.StatusCallback
	private void onSessionStateChange(final Session session, final SessionState state, final Exception excep) {
		// Ignores status changes from sessions that are no longer active, such as one replaced in
		// prepareSession.
		if (session != Session.getActiveSession()) return;
		if (state.isOpened()) {

			// Removal happens through the iterator inside the lock, so each queued request is
			// taken exactly once, even if addRequest appends concurrently.
			synchronized (_reqList) {
				Iterator<RequestWithCallback> iter = _reqList.iterator();
				while (iter.hasNext()) {
					final RequestWithCallback req = iter.next();
					iter.remove();
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							req.request.executeAsync();
						}
					});
				}
			}

			synchronized (_dialogList) {
				Iterator<DialogHelper> dialogIter = _dialogList.iterator();
				while (dialogIter.hasNext()) {
					final DialogHelper dialogHelper = dialogIter.next();
					dialogIter.remove();
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e("libpatisdk", "session state changed");
							dialogHelper.show(_activity, session);
						}
					});
				}
			}
			
		} else if (state.isClosed()) {
			
			// On close, each queued request gets SessionFailure with the closing state and
			// exception, posted to the UI thread.
			synchronized (_reqList) {
				Iterator<RequestWithCallback> iter = _reqList.iterator();
				while (iter.hasNext()) {
					final RequestWithCallback req = iter.next();
					iter.remove();
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							req.SessionFailure(state, excep);
						}
					});
				}
			}

			synchronized (_dialogList) {
				Iterator<DialogHelper> dialogIter = _dialogList.iterator();
				while (dialogIter.hasNext()) {
					final DialogHelper dialog = dialogIter.next();
					dialogIter.remove();
					// userCanceled is true only for FacebookOperationCanceledException. Every
					// other close is reported with an empty message.
					if (excep instanceof FacebookOperationCanceledException) {
						_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog._callback.onFacebookDialogActionFailure(true, "user canceled operation.");
							}
						});
					} else {
						_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog._callback.onFacebookDialogActionFailure(false, "");
							}
						});
					}
				}
			}
		}
	}

	/**
	 * The same instance is given to UiLifecycleHelper, openActiveSession and openForRead, so every
	 * session change is routed to onSessionStateChange.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	}

}
