/*
 * Hosts the Unity player and exposes plain methods that Unity scripts call on the running
 * activity, which onCreate publishes through sInstance. onCreate also builds the payment wrapper
 * and the clipboard manager, so the purchase and clipboard methods depend on it having run first.
 * Payment calls are forwarded unchanged to UnityGooglePlayPaymment. onResume and onDestroy pass
 * lifecycle events on to that wrapper, and onDestroy then kills the process. Dialogs are shown by
 * posting work to a Handler created in onCreate.
 */
package com.example.unityplugin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;

import com.unity3d.player.UnityPlayerActivity;

@SuppressLint("SetJavaScriptEnabled")
public class UtilityPlugin extends UnityPlayerActivity {

	private UnityGooglePlayPaymment mPaymment;
	public static UtilityPlugin sInstance;
	private ClipboardManager mClipboardMng;
	private Handler mHandler;
	private String mDialogMessage;
	private String mDialogTitleMessage;
	/** スーパーユーザ用のパッケージ名 */
	private static final String APP_NAME_SUPERUSER = "com.noshufou.android.su";

	public UtilityPlugin() {
		super();
		mClipboardMng = null;
		mDialogMessage = "";
		mDialogTitleMessage = "";
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Kept static so the dialog task in alert, and callers outside the class, can reach this
	    // activity.
	    sInstance = this;
	    // The Handler is created on the thread running onCreate, the main thread, so tasks posted
	    // to it run where dialogs may be shown.
	    mHandler = new Handler();
		mPaymment = new UnityGooglePlayPaymment(this);
		initialize();
	}

	@Override
    protected void onResume()
    {
		super.onResume();
		// mPaymment is created in onCreate, which comes before onResume in the activity lifecycle,
		// so it is set here.
		mPaymment.resume();	
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		mClipboardMng = null;
		mPaymment.destroy();
		// After cleanup, the whole app process is ended instead of being left cached.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	void initialize() {
		// Uses the older android.text.ClipboardManager, which works only with plain text through
		// setText and getText.
		mClipboardMng = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	}
	
	public void copyClipboard(String info) {
		mClipboardMng.setText(info);
	}
	
	public String getClipboard() {
		CharSequence text = mClipboardMng.getText();
		// An empty clipboard comes back as "" rather than null.
		return text == null ? "" : text.toString();
	}
	
	/**
	 * root化の判定
	 * @return true:root権限  false:ノーマル権限
	 */
	public boolean isRogueDevice() {

		boolean alive;
		try {
			// スーパーユーザアプリがインストールされているかどうか調べる
			PackageManager mPm = getPackageManager();
			// Only whether this one lookup succeeds matters; the returned ApplicationInfo is
			// discarded.
			mPm.getApplicationInfo(APP_NAME_SUPERUSER, 0);
			// スーパーユーザが存在する、つまりrootが有効化されていることを意味する
			alive = true;
		} catch (PackageManager.NameNotFoundException e) {
			// ここに来た時点で、NameNotFoundException = スーパーユーザが存在しない = rootが無効化されていることを意味する
			alive = false;
		} catch (Exception e) {
			// その他の例外もrootが無効化されているものとして扱う
			alive = false;
		}
		
		return alive;
	}
	
	public void endApplication() {
		// finish closes the activity, which in turn leads to onDestroy and so to the process being
		// killed.
		finish();
	}
	
	public static void myLog(String log) {
	}
	
	public void initializePayment(String publicKey) {
		myLog("initializePayment");
		// The key is passed on, but the wrapper's setPublickKey has an empty body.
		mPaymment.setPublickKey(publicKey);
    }
    
    public boolean buy(String productID)
    {
    	return mPaymment.buy(productID);
    }
  
    public int getRequest() {
    	return mPaymment.getRequest();
    }
    
    public int getPurchaseState()
    {
    	return mPaymment.getPurchaseState();
    }

    public int getResponseCode() {
    	return mPaymment.getResponseCode();
    }
    
    public boolean restore()
    {
    	return mPaymment.restore();
    }
    
    public String getReceipt()
	{
	    return mPaymment.getReceipt();
	}
    
	public String getSignedData()
	{
		return mPaymment.getSignedData();
	}
	
	public void createPriceList( String[] productIDs) {
		mPaymment.createPriceList(productIDs);
    }
	
    
    public String getValue(String iD) {
		return mPaymment.getValue(iD);
	}
    
    public boolean product(String[] productIDs,int productCount)
	{
		return mPaymment.product(productIDs,productCount);
	}
    public int getRestoreCount()
    {
    	return mPaymment.getRestoreCount();
    }
    
    public String getRestoreProductId(int ID)
    {
    	return mPaymment.getRestoreProductId(ID);
    }
    
    public void consumeAll() {
    	mPaymment.consumeAll();
    }
  
    public int isFinishedConsume()
    {
    	return mPaymment.isFinishedConsume();
    }
	public void alert(String message, String title) {
		// The posted task shows this call's own text, so a quick second call loses neither.
		mDialogMessage = message;
		mDialogTitleMessage = title;
		// The Thread object serves only as a Runnable here: post runs its run method on the
		// handler's thread, and no new thread is started.
		mHandler.post(new Thread()
		{
			@Override
			public void run()
			{
		        // The builder uses sInstance, which refers to this activity once onCreate has run.
		        AlertDialog.Builder bld = new AlertDialog.Builder(sInstance);
		        bld.setTitle(title);
		        bld.setMessage(message);
		        bld.setNeutralButton("OK", null);
		        myLog("Showing alert dialog: " + message);
		        AlertDialog dialog = bld.create();
		        dialog.show();
			}
		});
	}
}
