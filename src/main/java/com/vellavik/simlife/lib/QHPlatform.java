/*
 * Connects the game to a game-center SDK reached through Matrix, covering login, account
 * switching, exit, anti-addiction and real-name checks, plus a paid-order flow backed by a pay
 * server. Public entry points only post a message to mHandler, so SDK screens and network calls
 * start on the thread that built the object. A purchase first asks the pay server for an order id,
 * then opens the SDK pay screen and polls the server every 20 seconds for the status of known
 * orders. Orders stay in mPayments until the server's status reply or finishPurchase drops them.
 * Results land in shared flags and mNotifyList, which update() consumes and resets.
 */
package com.vellavik.simlife.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavik.simlife.sanguocn.qh.SanguoActivity;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QHPlatform 
{	
	/**
	 * Shared text and endpoints: the network-error toast, the loading-dialog message, the pay
	 * server URL that every request here goes to (model "1" for an order id, "2" for order status,
	 * "info" for login info), and the notify URL handed to the SDK pay screen.
	 */
	private static final class strings
	{
		public static String NetworkError = "网络错误，请重试。";
		public static String Connecting = "正在处理数据,请稍候……";
		public static String PayURL = "http://payserver.example/pay/qihu";	
		public static String NotifyURL = "http://payserver.example/pay/qihucb";
	}
	
	/**
	 * Describes one purchasable item; every field starts as an empty string, so fields that
	 * payPurchase does not set read as empty rather than null.
	 */
	private class ItemInfo
	{
		public ItemInfo()
		{
			id = "";
			productId = "";
			name = "";
			price = "";
			desc = "";
			local = "";
			currency = "";
			baseproductid = "";
		}
		public String id;
		public String productId;
		public String name;
		public String price;
		public String desc;
		public String local;
		public String currency;	
		public String baseproductid;
	}

	/**
	 * Tracks one order. mStatus is the outcome reported through mNotifyList. mServerStatus doubles
	 * as the polling marker: PENDING means the order is not yet registered with the server, FAILED
	 * (0) means getOrderInfo should query it, and any other value is the code the server last
	 * returned.
	 */
	private class PayInfo
	{
		public static final int STATUS_PENDING = -1;
		public static final int STATUS_FAILED = 0;
		public static final int STATUS_SUCCESSFUL = 1;
		public PayInfo()
		{
			mStatus = STATUS_PENDING;
			mServerStatus = STATUS_PENDING;
			mUID = "";
			mChannel = "";
			mCBURL = "";
			mUserData = "";
			mSubId = "";
			mOrderId = "";
			// -1 means unlimited polls, because getOrderInfo neither skips nor decrements it;
			// payPurchase and startPurchase overwrite it with mTryRequestCount.
			mRequestCount = -1;
		}
		public ItemInfo mInfo;
		public int mStatus;
		public int mServerStatus;
		public String mUID;
		public String mChannel;
		public String mCBURL;
		public String mUserData;
		public String mSubId;
		public String mOrderId;
		public String mUserName;
		public int mRequestCount;
	}
	
	private final String TAG = "QHPlatform";
	
	public native void requestforlogin(String sessionId);
	public native void loginSucess(String session);
	
	/**
	 * Last authorization code parsed from a login or account-switch callback; null when parsing
	 * failed.
	 */
	public String Code = "";	
	private String mQiHooId;
	private String mQiHooToken;
	private String mAppId = "";
	private String mIMEI = "";
	private String mPackageName = "";
	private String mGVersion = "";
	private Activity mMainActivity = null;
	private ProgressDialog mProgressDialog = null;
	private TextView mItemInfoView = null;
	private Handler mHandler = null;
	private JSONHttpRequest mJSONHttpRequest = null;
	private JSONHttpRequestStub mRequestOrderIdStub = null;
	private JSONHttpRequestStub mRequestInfoStub = null;
	/**
	 * Item catalog keyed by item id, consulted by payPurchase; an entry found here is reused and
	 * its price and description are overwritten in place.
	 */
	private Hashtable<String,ItemInfo> mItems = new Hashtable<String,ItemInfo>();
	/**
	 * Delay in milliseconds between status polls: 20 * 1000 = 20 seconds.
	 */
	private int mRequestInterval = 20 * 1000;
	/**
	 * Number of status polls each order gets before getOrderInfo skips it, so roughly 10 × 20 s =
	 * 200 s of polling plus request time.
	 */
	private int mTryRequestCount = 10;
	private Timer mRequestScheduleTimer = null;
	private boolean mLoginStatusChanged = false;
	private boolean mLogined = false;
	public String Session = null;
	
	private boolean mSwitchAccountStatusChanged = false;
	
	/**
	 * Starts true, so the first update() call clears it even though no exit result has arrived.
	 */
	private boolean mExitStatusChanged = true;
	private int mExitStatus;
	
	private boolean mAntiAddictionStatusChanged = false;
	private int mAntiAddictionStatus;
	
	private boolean mRealNameRegisterStatusChanged = false;
	private int mRealNameRegisterStatus;
	
	private boolean mStarted = false;
	/**
	 * True unless the activity explicitly requests portrait; sent as "screen_orientation" to the
	 * login, switch, exit, pay and real-name screens.
	 */
	private boolean mIsLandscape = true;

    private String mAppName;
	
	/**
	 * Order being placed by the latest payPurchase call; the order-id listener and startPluginPay
	 * read it, so a new payPurchase before the server answers replaces what they see.
	 */
	private PayInfo mCurPayInfo = null;
	/**
	 * Orders that have a server order id, keyed by that id; this is the polling set, guarded with
	 * synchronized blocks on the table itself.
	 */
	private Hashtable<String,PayInfo> mPayments = new Hashtable<String,PayInfo>();
	/**
	 * Orders whose status query is in flight, keyed by order id. getOrderInfo skips any order
	 * already here, and every status-listener callback removes the orders it carried, so an order
	 * has at most one outstanding query.
	 */
	private Hashtable<String,PayInfo> mRequestStatusList = new Hashtable<String,PayInfo>();
	/**
	 * Orders with a final or failed outcome, waiting for update() to drain them while purchases
	 * are started.
	 */
	private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();
	
	/**
	 * Handles the model "1" reply. A "payId" other than "-1" means the server created the order:
	 * it is marked for polling, stored in mPayments, the SDK pay screen opens and the poll timer
	 * starts. Any other reply, a parse error or a network error shows the error toast and fails
	 * the current order.
	 */
	private JSONHttpRequestListener mRequestOrderIdListener = new JSONHttpRequestListener()
	{
		public void OnJSONRequestDone(JSONHttpRequestStub stub)
		{
			hideLoading();
			JSONObject jsvo = null;
			// Only a reply parsed as a JSON object can carry the order id.
			if(stub.mJSONObject.getClass().equals(JSONObject.class))
			{
				jsvo = stub.mJSONObject;
				try
				{		
					mCurPayInfo.mOrderId = jsvo.getString("payId");				
					
					if(!mCurPayInfo.mOrderId.equals("-1"))
					{
						// Setting the server status to FAILED (0) is what makes getOrderInfo
						// include this order in its next status query.
						mCurPayInfo.mServerStatus = PayInfo.STATUS_FAILED;
						mPayments.put(mCurPayInfo.mOrderId, mCurPayInfo);
						startPluginPay();
						scheduleNextRequest();
						return;
					}	
				}
				catch(Exception e)
				{
					Log.i(TAG,"RequestOrderURL.Exception:" + e);
				}
			}			
			Toast.makeText(mMainActivity, strings.NetworkError, Toast.LENGTH_LONG).show();
			payFailed(mCurPayInfo);
		}
		public void OnJSONRequestError(JSONHttpRequestStub stub,int status)
		{
			Log.i(TAG,"OnJSONRequestError:" + status);
			hideLoading();
			Toast.makeText(mMainActivity, strings.NetworkError, Toast.LENGTH_LONG).show();
			payFailed(mCurPayInfo);
		}
		public void OnJSONRequestCancel(JSONHttpRequestStub stub)
		{
		}
	};
	
	/**
	 * The SDK pay screen's result is only logged; the order's outcome is learned by polling the
	 * pay server instead.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mPayCallback, data is " + data);
		}
	};
	
	/**
	 * Handles the model "2" reply, a JSON array of {payId, status} entries; entries missing either
	 * key, or naming an unknown order id, are ignored. After a reply, an error or a cancel alike,
	 * the orders sent in this query are released from mRequestStatusList and the next poll is
	 * scheduled, so a malformed reply still leads to another poll.
	 */
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener()
	{
		public void OnJSONRequestDone(JSONHttpRequestStub stub)
		{
			try
			{
				if(stub.mJSONArray != null)
				{
					JSONArray jsarray = stub.mJSONArray;
					Log.i(TAG,"mGetOrdersStatusListener.OnJSONRequestDone:" + jsarray.length());
					synchronized(mPayments)
					{
						for(int i = 0;i < jsarray.length();++i)
						{
							JSONObject item = jsarray.getJSONObject(i);
							if(!item.has("payId") || !item.has("status"))continue;
							String orderid = item.getString("payId");
							PayInfo payinfo = mPayments.get(orderid);
							if(payinfo != null)
							{
								payinfo.mServerStatus = item.getInt("status");
								
								Log.i(TAG,"orderid:" + orderid);
								Log.i(TAG,"status:" + payinfo.mServerStatus);
								// 1: paid, 2: failed, 4: drop the order; any other status is queried again
								switch(payinfo.mServerStatus)
								{
								case 1:
									payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
									synchronized(mNotifyList) {
										mNotifyList.add(payinfo);
									}
									break;
								case 2:
									payFailed(payinfo);
									break;
								case 3:
									payinfo.mServerStatus = PayInfo.STATUS_FAILED;
									break;
								case 4:
									mPayments.remove(orderid);
									break;
								default:
									payinfo.mServerStatus = PayInfo.STATUS_FAILED;
									break;
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// mUserData is the Vector of orders that getOrderInfo attached to this request.
			Vector<PayInfo> requestlist = (Vector<PayInfo>)stub.mUserData;
			if(requestlist != null)
			{
				int n = requestlist.size();
				synchronized(mRequestStatusList)
				{
					for(int i = 0;i < n;++i)
					{
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderId);
					}
				}
			}
			scheduleNextRequest();
		}
		// A failed query releases its orders and reschedules just as a reply does, so those orders
		// are asked about again on the next poll if they still have tries left.
		public void OnJSONRequestError(JSONHttpRequestStub stub,int status)
		{
			Vector<PayInfo> requestlist = (Vector<PayInfo>)stub.mUserData;
			if(requestlist != null)
			{
				int n = requestlist.size();
				synchronized(mRequestStatusList)
				{
					for(int i = 0;i < n;++i)
					{
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderId);
					}
				}
			}
			scheduleNextRequest();
		}
		public void OnJSONRequestCancel(JSONHttpRequestStub stub)
		{
			Vector<PayInfo> requestlist = (Vector<PayInfo>)stub.mUserData;
			if(requestlist != null)
			{
				int n = requestlist.size();
				synchronized(mRequestStatusList)
				{
					for(int i = 0;i < n;++i)
					{
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderId);
					}
				}
			}	
			scheduleNextRequest();
		}		
	};
	
	/**
	 * Login result: parseAuthorizationCode stores Code and Session; with no code the login is
	 * marked failed, otherwise the main activity is asked to reset its login.
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
   		@Override
   		public void onFinished(String data) {
			Log.d(TAG, "mLoginCallback, data is " + data);
			String authorizationCode = parseAuthorizationCode(data);
			if (authorizationCode == null) {
				qhloginFailed();
			} else {
				SanguoActivity mainActivity = (SanguoActivity)SanguoActivity.getSanguoActivity();
				mainActivity.resetLogin();
			}
		}
	};

	/**
	 * Handles the model "info" reply sent by getLoginInfo; the reply must hold "id" and "token",
	 * which become the user id and Session. Every outcome clears mRequestInfoStub, so free() does
	 * not cancel a request that has already finished.
	 */
	private JSONHttpRequestListener mRequestInfoListener = new JSONHttpRequestListener() {

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
			mRequestInfoStub = null;
		}

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub stub) {
			mRequestInfoStub = null;
			hideLoading();
			JSONObject jsvo = null;
			if (stub.mJSONObject != null) {
				jsvo = stub.mJSONObject;
				try {
					String userid = jsvo.getString("id");
					String token = jsvo.getString("token");
					qhloginSuccess(userid, token);
					return;
				} catch (Exception e) {
					Log.i(TAG, "mRequestInfoListener.Exception:" + e);
				}
			}
			Toast.makeText(mMainActivity, strings.NetworkError,
					Toast.LENGTH_LONG).show();
			qhloginFailed();
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub stub, int status) {
			mRequestInfoStub = null;
			Log.i(TAG, "OnJSONRequestError:" + status);
			hideLoading();
			Toast.makeText(mMainActivity, strings.NetworkError,
					Toast.LENGTH_LONG).show();
			qhloginFailed();
		}

	};

	/**
	 * Same flow as mLoginCallback, for the account-switch screen.
	 */
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mAccountSwitchCallback, data is " + data);
			String authorizationCode = parseAuthorizationCode(data);
			Code = authorizationCode;
			if (authorizationCode == null) {
				qhloginFailed();
			} else {
				SanguoActivity mainActivity = (SanguoActivity)SanguoActivity.getSanguoActivity();
				mainActivity.resetLogin();
			}
		}
	};

	/**
	 * The exit screen reports a "which" value, read as 0 when the key is absent or data is not
	 * JSON. 0 returns without touching the exit flags; 1 and 2 both close the main activity,
	 * terminate the process and release the SDK; other values only record the status.
	 */
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mQuitCallback, data is " + data);
			int which = 0;
			try {
				JSONObject jsonRes = new JSONObject(data);
				which = jsonRes.optInt("which", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			switch (which) {
			case 0: 
				return;
			case 1: 
				((SanguoActivity)SanguoActivity.getSanguoActivity()).exitSanguoActivity();
				Cocos2dxHelper.terminateProcess();
				free();
				break;
			case 2: 
				((SanguoActivity)SanguoActivity.getSanguoActivity()).exitSanguoActivity();
				Cocos2dxHelper.terminateProcess();
				free();
				break;
			default:
				break;
			}
			mExitStatusChanged = true;
			mExitStatus = which;
		}
	};

	private IDispatcherCallback mRealNameRegisterCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mRealNameRegisterCallback, data is " + data);
			mRealNameRegisterStatusChanged = true;
			// Any non-null result counts as registered (1); a null result records 0.
			mRealNameRegisterStatus =  data == null ? 0 : 1;
		}
	};
	
	
	/**
	 * Returns the most recently constructed instance, which the constructor stores; null before
	 * any construction.
	 */
	public static Object getInstance()
	{
		return qhplatform;
	}
	public static QHPlatform qhplatform;
	
	/**
	 * Must run on a thread with a Looper, since the Handler created here binds to the current
	 * thread and every public request goes through it. Also initialises the SDK and gathers the
	 * device and app details sent with order requests.
	 */
	public QHPlatform(Activity activity)
	{
		mMainActivity = activity;
		
		qhplatform = this;		
		if(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation())
		{
			mIsLandscape = false;
		}		
		Matrix.init(activity);
		// Routes each posted code to its method; codes not listed are ignored.
		mHandler = new Handler()
		{
			public void dispatchMessage(Message m)
			{
				switch(m.what)
				{
				case kPay:
					doRequestOrderId();
					break;
				case kGetOrderInfo:
					getOrderInfo();
					break;
				case kSwitchAccount:
					qhSwitchAccount();
					break;
				case kExit:
					qhExit();
					break;
				case kAntiAddiction:
					qhAntiAddiction();
					break;
				case kRealNameRegister:
					qhRealNameRegister();
					break;
				case kLogin:
					qhlogin();
					break;
				default:
					break;
				}
			}
		};
		// The package name is taken from the activity class's Java package and then used to look
		// up the app version; if that lookup fails the version is sent as "0".
		mPackageName = mMainActivity.getClass().getPackage().getName();
		TelephonyManager tel = (TelephonyManager)mMainActivity.getSystemService(Activity.TELEPHONY_SERVICE);
		if(tel != null)
		{
			mIMEI = tel.getDeviceId();
		}
		// Without a device id from the telephony service, the Wi-Fi MAC address is used as the
		// device identifier instead.
		if(TextUtils.isEmpty(mIMEI))
		{
			WifiManager wm = (WifiManager)mMainActivity.getSystemService(Activity.WIFI_SERVICE);  
			if(wm != null)
			{
				mIMEI = wm.getConnectionInfo().getMacAddress();
			}
		}
		
		try
		{
			mGVersion = mMainActivity.getPackageManager().getPackageInfo(mPackageName,0).versionName;			
		}
		catch(Exception e)
		{
			mGVersion = "0";
		}
		
		Log.i(TAG,"getAppName");
		ApplicationInfo appInfo = mMainActivity.getApplicationInfo();      
		mAppName = (String) mMainActivity.getPackageManager().getApplicationLabel(appInfo);
		Log.i(TAG,"getAppName done." + mAppName);

		mJSONHttpRequest = new JSONHttpRequest(mMainActivity);
	}
	
	/**
	 * Cancels any outstanding login-info and order-id requests, then shuts down the SDK; the exit
	 * callback calls it after terminating the process.
	 */
	public void free()
	{
		if(mRequestInfoStub != null)
		{
			mJSONHttpRequest.cancel(mRequestInfoStub);
			mRequestInfoStub = null;
		}
		if(mRequestOrderIdStub != null)
		{
			mJSONHttpRequest.cancel(mRequestOrderIdStub);
			mRequestOrderIdStub = null;
		}
		Matrix.destroy(mMainActivity);
	}
	public String getUserId()
	{
		return mQiHooId;
	}
	
	/**
	 * Returns the JSON session string built at login, for example {"type":"qh","token":"abc"}, or
	 * "" before any login.
	 */
	public String getToken()
	{
		
		return Session==null?"":Session;
	}
	public boolean isLogined()
	{
		return mLogined;
	}
	/**
	 * This method and the four below only post a message, so they return at once and the SDK
	 * screen opens later on the handler's thread.
	 */
	public void login()
	{
		mHandler.sendEmptyMessage(kLogin);
	}
	public void switchAccount()
	{
		mHandler.sendEmptyMessage(kSwitchAccount);
	}
	public void exit()
	{
		mHandler.sendEmptyMessage(kExit);
	}
	public void antiAddiction()
	{
		mHandler.sendEmptyMessage(kAntiAddiction);
	}
	public void realNameRegister()
	{
		mHandler.sendEmptyMessage(kRealNameRegister);
	}
	
	/**
	 * Re-arms polling for every known order: each gets a fresh mTryRequestCount, orders that
	 * already have an outcome are queued for notification again, and a status query is sent at
	 * once.
	 */
	public void startPurchase()
	{
		mStarted = true;
		mNotifyList.clear();
		synchronized(mPayments)
		{
			Enumeration<PayInfo> enumeration = mPayments.elements();
			if(enumeration != null)
			{
				while(enumeration.hasMoreElements())
				{
					PayInfo payinfo = enumeration.nextElement();
					payinfo.mRequestCount = mTryRequestCount;
					if(PayInfo.STATUS_PENDING != payinfo.mStatus)
					{
						synchronized(mNotifyList)
						{
							mNotifyList.add(payinfo);
						}
					}
				}
			}
		}
		getOrderInfo();
	}
	/**
	 * Records the user id and token, builds the current order, then defers the order-id request to
	 * the handler thread. An empty price keeps whatever price the item already had, and an empty
	 * username falls back to the uid.
	 */
	public void payPurchase(String itemid,String price,String name,String desc,String uid,String channel,String cburl,String userdata,String username,String qihuid,String token)
	{
		mQiHooId = qihuid;
		mQiHooToken = token;
		
		mCurPayInfo = new PayInfo();
		
		mCurPayInfo.mInfo = mItems.get(itemid);
		if(mCurPayInfo.mInfo == null)
		{
			mCurPayInfo.mInfo = new ItemInfo();
			mCurPayInfo.mInfo.id = itemid;
			mCurPayInfo.mInfo.name = name;			
		}
		if(!TextUtils.isEmpty(price))
		{
			mCurPayInfo.mInfo.price = price;
		}
		mCurPayInfo.mInfo.desc = desc;
		mCurPayInfo.mUID = uid;
		if(TextUtils.isEmpty(username))
		{
			username = uid;
		}
		mCurPayInfo.mUserName = username;
		
		mCurPayInfo.mChannel = channel;
		mCurPayInfo.mCBURL = cburl;
		mCurPayInfo.mUserData = userdata;
		mCurPayInfo.mRequestCount = mTryRequestCount;
		mHandler.sendEmptyMessage(kPay);
	}
	/**
	 * Removing the order stops further polling for it; an unknown id changes nothing.
	 */
	public void finishPurchase(String orderid)
	{
		synchronized(mPayments)
		{
			mPayments.remove(orderid);
		}
	}
	public void stopPurchase()
	{
		mStarted = false;
	}
	
	/**
	 * Resets each status-changed flag and, while purchases are started, empties mNotifyList under
	 * its lock.
	 */
	public void update()
	{
		if(mLoginStatusChanged)
		{
			mLoginStatusChanged = false;
		}
		if(mExitStatusChanged)
		{
			mExitStatusChanged = false;
		}
		if(mAntiAddictionStatusChanged)
		{
			mAntiAddictionStatusChanged = false;
		}
		if(mRealNameRegisterStatusChanged)
		{
			mRealNameRegisterStatusChanged = false;
		}
		if(mStarted)
		{
			synchronized(mNotifyList)
			{
				for(int i = 0;i < mNotifyList.size();++i)
				{
					PayInfo info = mNotifyList.elementAt(i);
				}
				mNotifyList.clear();
			}
		}
	} 

	/**
	 * Marks the order failed and queues it for update(); its server status is left as it was.
	 */
	private void payFailed(PayInfo payinfo)
	{
		payinfo.mStatus = PayInfo.STATUS_FAILED;
		synchronized(mNotifyList)
		{
			mNotifyList.add(payinfo);
		}
	}
	/**
	 * Registers the current order with the pay server (model "1"). Any previous order-id request
	 * still held in mRequestOrderIdStub is cancelled first. The loading dialog stays up until
	 * mRequestOrderIdListener hides it.
	 */
	private void doRequestOrderId()
	{
		Log.i(TAG,"doRequestOrderId:" + mCurPayInfo.mInfo.id);
		showLoading(strings.Connecting);
		if(mRequestOrderIdStub != null)
		{
			mJSONHttpRequest.cancel(mRequestOrderIdStub);
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();			    		

		params.add(new BasicNameValuePair("model", "1"));
		params.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
		params.add(new BasicNameValuePair("pkgid", mPackageName));
		params.add(new BasicNameValuePair("itemid", mCurPayInfo.mInfo.id));
		params.add(new BasicNameValuePair("price", mCurPayInfo.mInfo.price));
		params.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));			
		params.add(new BasicNameValuePair("qihuid", mQiHooId));		
		params.add(new BasicNameValuePair("token", mQiHooToken));
		params.add(new BasicNameValuePair("name", mCurPayInfo.mInfo.name));
		params.add(new BasicNameValuePair("desc", mCurPayInfo.mInfo.desc));
		params.add(new BasicNameValuePair("channel", mCurPayInfo.mChannel));
		params.add(new BasicNameValuePair("device_type", "ANDK"));
		params.add(new BasicNameValuePair("imei", mIMEI));		
		params.add(new BasicNameValuePair("gversion", mGVersion));
		params.add(new BasicNameValuePair("device_id", Build.MODEL));
		params.add(new BasicNameValuePair("osversion",Build.VERSION.SDK));
		Log.i(TAG,"doRequestOrderId.kRequestOrderURL:" + strings.PayURL);
		mRequestOrderIdStub = mJSONHttpRequest.request(strings.PayURL, params, mRequestOrderIdListener, null);
	}
	/**
	 * Opens the SDK pay screen for the current order. The price is sent in hundredths as a whole
	 * number: "6.5" becomes 650.0 and then "650". A price that does not parse, including an empty
	 * one, fails the order instead.
	 */
	private void startPluginPay()
	{			
		String amount = null;			
		try
		{
			float flprice = Float.valueOf(mCurPayInfo.mInfo.price);
			flprice *= 100;
			amount = String.valueOf((int)flprice);
		}
		catch(Exception e)
		{
			payFailed(mCurPayInfo);
			return;
		}
		
		Bundle bundle = new Bundle();   
		bundle.putBoolean("screen_orientation", mIsLandscape);
		bundle.putString("access_token", mQiHooToken);
		bundle.putString("qihoo_user_id", mQiHooId);
		bundle.putString("amount", amount);
		bundle.putString("rate", "1");
		bundle.putString("product_name", mCurPayInfo.mInfo.name);
		bundle.putString("product_id", mCurPayInfo.mInfo.id);
		bundle.putString("notify_uri", strings.NotifyURL);
		bundle.putString("app_name", mAppName);
		bundle.putString("app_user_name", mCurPayInfo.mUserName);
		bundle.putString("app_user_id", mCurPayInfo.mUID);
		bundle.putString("app_order_id", mCurPayInfo.mOrderId);
		
		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtras(bundle);
		intent.putExtra("function_code", 1025);
		intent.putExtra("login_bg_transparent", true);
		Matrix.invokeActivity(mMainActivity, intent, mPayCallback);
	}
	
	/**
	 * Builds one batched status query (model "2") from every order in mPayments that still has
	 * tries left, is marked for querying and is not already in flight. Order ids are joined with
	 * commas, e.g. "A1,B2". When nothing qualifies, no request is sent and no timer is set, so
	 * polling stops until something reschedules it.
	 */
	private void getOrderInfo()
	{
		// Cancelling the pending timer keeps a direct call, such as the one from startPurchase,
		// from being followed by a second timer-driven poll.
		if(mRequestScheduleTimer != null)
		{
			mRequestScheduleTimer.cancel();
			mRequestScheduleTimer = null;
		}
		Vector<PayInfo> requestlist = new Vector<PayInfo>();
		synchronized(mPayments)
		{
			Enumeration<PayInfo> enu = mPayments.elements();
			if(enu != null)
			{
				while(enu.hasMoreElements())
				{
					PayInfo payinfo = enu.nextElement();
					// A count of 1 passes this check, drops to 0 and is queried once more; at 0
					// the order is skipped until startPurchase resets it. The try is spent even
					// when the order is not queried below. A count of -1 is never skipped or
					// decremented.
					if(-1 != payinfo.mRequestCount && payinfo.mRequestCount <= 0)continue;					
					if(-1 != payinfo.mRequestCount)
					{
						--payinfo.mRequestCount;
					}			
					// Only orders marked FAILED (0) are queried; pending orders and those holding
					// a final server code are left out.
					if(payinfo.mServerStatus == PayInfo.STATUS_FAILED)
					{
						synchronized(mRequestStatusList)
						{
							if(mRequestStatusList.get(payinfo.mOrderId) == null)
							{
								mRequestStatusList.put(payinfo.mOrderId, payinfo);
								requestlist.add(payinfo);
							}
						}
					}
				}
			}
		}
		if(!requestlist.isEmpty())
		{
			String orders = "";
			for(int i = 0;i < requestlist.size();++i)
			{
				String orderid = requestlist.elementAt(i).mOrderId;
				orders += orderid;
				if(i != requestlist.size() - 1)
				{
					orders += ",";
				}
			}
			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();						
			paramPairs.add(new BasicNameValuePair("model", "2"));
			paramPairs.add(new BasicNameValuePair("payIds", orders));
			// The order list rides along as user data, so the listener can release exactly these
			// orders from mRequestStatusList.
			mJSONHttpRequest.request(strings.PayURL, paramPairs, mGetOrdersStatusListener, requestlist);
		}
	}
	
	/**
	 * Replaces any pending poll timer with one that fires once after mRequestInterval; the timer
	 * thread only posts kGetOrderInfo, so getOrderInfo itself runs on the handler thread.
	 */
	private void scheduleNextRequest()
	{
		if(mRequestScheduleTimer != null)mRequestScheduleTimer.cancel();
		mRequestScheduleTimer = new Timer();
		mRequestScheduleTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(kGetOrderInfo);
			}
		}, mRequestInterval);	
	}
	
	/**
	 * Opens the SDK login screen; its result arrives in mLoginCallback.
	 */
	private void qhlogin() {
		Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", mIsLandscape);
        bundle.putBoolean("login_bg_transparent", true);
        bundle.putString("response_type", "code");
        bundle.putInt("function_code", 257);
        Intent intent = new Intent(mMainActivity, ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.execute(mMainActivity, intent, mLoginCallback);
	}

	/**
	 * Extracts data.access_token when errno is 0. Empty data yields null without a message; data
	 * that is not JSON, has a non-zero errno or lacks the token is shown raw in a toast and also
	 * yields null. In every case Code and Session are overwritten: with a null token Code becomes
	 * null and Session holds only the type key, since org.json drops a null value.
	 */
	private String parseAuthorizationCode(String data) {
		String authorizationCode = null;
		if (!TextUtils.isEmpty(data)) {
			boolean isCallbackParseOk = false;
			try {
				JSONObject json = new JSONObject(data);
				int errCode = json.getInt("errno");
				if (errCode == 0) {
					JSONObject content = json
							.getJSONObject("data");
					if (content != null) {
						authorizationCode = content
								.getString("access_token");
						isCallbackParseOk = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!isCallbackParseOk) {
				Toast.makeText(mMainActivity, data,
						Toast.LENGTH_LONG).show();
			}
		}
		Log.d(TAG, "parseAuthorizationCode=" + authorizationCode);
		
		Code = authorizationCode;
		Session = getJSONStr("qh", authorizationCode);
		return authorizationCode;
	}

	
	
	/**
	 * Only mRequestInfoListener calls this, and it is the one place that sets mLogined to true.
	 */
	private void qhloginSuccess(String userid,String token)
	{
		mQiHooId = userid;
		Session = getJSONStr("qh", token);
		mLoginStatusChanged = true;
		mLogined = true;
	}
	
	
	
	/**
	 * Serialises a JSON object with the two keys; ("qh", "abc") gives an object whose type is "qh"
	 * and token is "abc".
	 */
	public String getJSONStr(String type, String token) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("type", type);
			jo.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
	
	/**
	 * Marks the login as failed and flags the change for update(); the stored user id and Session
	 * are left untouched.
	 */
	private void qhloginFailed()
	{
		mLoginStatusChanged = true;
		mLogined = false;
		
	}
	
	/**
	 * Exchanges an authorization code for the user id and token through the pay server (model
	 * "info", with the SDK app key). An empty code fails the login without any request.
	 */
	private void getLoginInfo(String authorizationCode) {
		Log.i(TAG, "getAccessToken:" + authorizationCode);
		if (TextUtils.isEmpty(authorizationCode)) {
			qhloginFailed();
		} else {
			if (mRequestInfoStub != null) {
				mJSONHttpRequest.cancel(mRequestInfoStub);
			}
			showLoading(strings.Connecting);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("model", "info"));
			params.add(new BasicNameValuePair("code", authorizationCode));
			params.add(new BasicNameValuePair("appkey", Matrix
					.getAppKey(mMainActivity)));
			mRequestInfoStub = mJSONHttpRequest.request(strings.PayURL,
					params, mRequestInfoListener, null);
		}
	}

	/**
	 * Opens the SDK account-switch screen; the result goes to mAccountSwitchCallback.
	 */
	private void qhSwitchAccount()
	{
		Bundle bundle = new Bundle();   
        bundle.putBoolean("screen_orientation", mIsLandscape);		
		bundle.putBoolean("login_bg_transparent", true);
		bundle.putString("response_type", "code");
		bundle.putInt("function_code", 258);
		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtras(bundle);		
		Matrix.invokeActivity(mMainActivity, intent, mAccountSwitchCallback);
	}

	/**
	 * Opens the SDK exit screen; mQuitCallback decides whether the process ends.
	 */
	private void qhExit()
	{
		Bundle bundle = new Bundle();   
        bundle.putBoolean("screen_orientation", mIsLandscape);		
		bundle.putInt("function_code", 2050);
		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtras(bundle);		
		Matrix.invokeActivity(mMainActivity, intent, mQuitCallback);
	}
	
	/**
	 * Queries the anti-addiction status using the stored user id and the token from payPurchase.
	 * The status is read from content.ret[0].status when error_code is 0; a non-zero code shows
	 * error_msg in a toast, and any parse failure leaves the status at -1. The change flag is set
	 * in every case.
	 */
	private void qhAntiAddiction()
	{
		Bundle bundle = new Bundle();
		bundle.putString("access_token", mQiHooToken);
		bundle.putString("qihoo_user_id", mQiHooId);
		bundle.putInt("function_code", 2052);
		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.execute(mMainActivity, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				Log.d(TAG, "anti-addiction query result = " + data);
				int status = -1;
				if (!TextUtils.isEmpty(data)) {
					try {
						JSONObject resultJson = new JSONObject(data);
						int errorCode = resultJson.getInt("error_code");
						if (errorCode == 0) {
							JSONObject content = resultJson.getJSONObject("content");
							status = content.getJSONArray("ret").getJSONObject(0).getInt("status");
						} else {
							String error_msg = resultJson.getString("error_msg");
							Toast.makeText(mMainActivity, error_msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
					}
				}
				mAntiAddictionStatusChanged = true;
				mAntiAddictionStatus = status;
			}
		});
	}

	/**
	 * Opens the SDK real-name registration screen for the stored user id; its result goes to
	 * mRealNameRegisterCallback.
	 */
	private void qhRealNameRegister()
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", mIsLandscape);
		bundle.putBoolean("login_bg_transparent", false);
		bundle.putString("qihoo_user_id", mQiHooId);
		bundle.putInt("function_code", 260);
		Intent intent = new Intent(mMainActivity, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.invokeActivity(mMainActivity, intent, mRealNameRegisterCallback);
	}

	/**
	 * Creates a new non-cancellable dialog on each call and replaces the stored reference; any
	 * exception while showing it is swallowed.
	 */
	private void showLoading(String msg)
	{
		try
		{
			mProgressDialog = new ProgressDialog(mMainActivity);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		}
		catch(Exception e)
		{
			
		}
	}
	/**
	 * Dismisses and forgets the dialog; does nothing when none is stored.
	 */
	private void hideLoading()
	{
		if(mProgressDialog != null)
		{
			try
			{
				mProgressDialog.dismiss();
			}
			catch(Exception e)
			{
				e.printStackTrace();				
			}
			mProgressDialog = null;
		}
	}
	
	/**
	 * Message codes routed by mHandler's dispatchMessage; each must stay distinct for the switch
	 * to pick the right method.
	 */
	private static final int kPay = 0;
	private static final int kGetOrderInfo = 3;
	private static final int kLogin = 5;
	private static final int kSwitchAccount = 6;
	private static final int kExit = 7;
	private static final int kAntiAddiction = 8;
	private static final int kRealNameRegister = 9;
	
	private static final String kHistory_File_Name = "qihuhistory.dat";
	
}
