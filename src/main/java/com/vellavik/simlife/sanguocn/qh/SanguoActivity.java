/*
 * Hosts the Cocos2d-x game on Android and keeps a static reference to the running instance.
 * Re-login requests made through resetLogin go to the GL thread straight away while the activity
 * is in the foreground. Otherwise they wait behind a flag that onResume consumes, with onPause and
 * onResume tracking whether the activity is in the background. The native library is loaded when
 * the class is initialized.
 */
package com.vellavik.simlife.sanguocn.qh;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.vellavik.simlife.lib.Device;
import com.vellavik.simlife.lib.Purchase;
import com.vellavik.simlife.lib.QHPlatform;
import com.vellavik.simlife.lib.SGDownloadTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SanguoActivity extends Cocos2dxActivity {

    private static final String TAG = "SanguoActivity";
    protected static final String RESPONSE_TYPE_CODE = "code";
    private TextView mLoginResultView;
    private ProgressDialog mProgress;
    private boolean mIsLandscape = true;
    public boolean loginPending = false;
    private boolean isBackground = false;
    public int qhSid;
    public static SanguoActivity sanguoActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The helpers are registered before super.onCreate, so they already hold this activity
    	// while the engine sets itself up.
    	Device.setActivity(this);
    	Purchase.init(this);
    	sanguoActivity = this;
    	SGDownloadTask.setActivity(this);
        super.onCreate(savedInstanceState);
    }
    
    // While in the background, the re-login is deferred until onResume.
    public void resetLogin(){
    	// In the background, loginPending marks a re-login that onResume will consume.
    	if(isBackground){
    		loginPending = true;
    	}else{
        	loginPending = false;
        	// The QHPlatform instance and its Session are read when the runnable executes on the
        	// GL thread, not when it is posted.
        	this.runOnGLThread(new Runnable() {
        		@Override
        		public void run () {
        			((QHPlatform) QHPlatform.getInstance()).requestforlogin(((QHPlatform) QHPlatform.getInstance()).Session);
        		}
        	});
    	}
    }
    
    public static Object getSanguoActivity(){
    	return sanguoActivity;
    }
      
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        switch (keyCode) {  
            case KeyEvent.KEYCODE_BACK:  
                  
                // A view with id 11111 is removed first; Purchase.Quit is reached only when no
                // such view exists.
                View myView = findViewById(11111);  
                if(myView!=null){  
                    mMainLayout.removeView(myView);  
                } else{
                	Purchase.Quit();
                }
                  
                break;  
            default:  
                return super.onKeyDown(keyCode, event);  
        }  
        // Returning true tells Android the Back key was handled here, so the superclass handler
        // never receives it.
        return true;  
    } 
    
    public void exitSanguoActivity() {
    	finish();
    }
    
    @Override	
	protected void onResume(){
		super.onResume();
		this.isBackground = false;
    	if(loginPending){
        	// Clearing the flag before posting means the next resume does not request login a
        	// second time.
        	loginPending = false;
        	this.runOnGLThread(new Runnable() {
        		@Override
        		public void run () {
        			((QHPlatform) QHPlatform.getInstance()).requestforlogin(((QHPlatform) QHPlatform.getInstance()).Session);
        		}
        	});
    	}
	}
	@Override
	protected void onPause(){
		super.onPause();
		// This flag makes resetLogin defer the login until onResume instead of posting to the GL
		// thread.
		this.isBackground = true;
	}
    
    private native void requestforlogin(String session);
    
    static {  
        // Loads the native game library once, when the class is first initialized, before any
        // native method such as requestforlogin can be called.
        System.loadLibrary("game");  
    }
}
