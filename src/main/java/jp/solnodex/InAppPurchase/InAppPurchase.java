/*
 * Wraps a billing service for one Activity and turns its asynchronous callbacks into state that
 * callers can poll. Create wires up a Handler, an observer subclass, the billing service and a
 * purchase database, registers the observer with ResponseHandler, checks billing support and
 * starts a transaction restore. Buy and Restore send requests, and the observer callbacks later
 * write the shared fields mRequestState, mErrorCode, mResponseCode, mRestoreResponseCode and
 * mRestoreRequest, which the getters read. Create must run first, because the other methods
 * dereference mActivity or mBillingService.
 */
package jp.solnodex.InAppPurchase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

public class InAppPurchase{
    /**
     * Dialog ids passed to Activity.showDialog, so the hosting Activity's dialog creation receives
     * these values.
     */
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    public static final int DIALOG_CANNOT_CONNECT_ID = 1;
    public static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;

    /**
     * Preference key read by restoreDatabase with a default of false, so a missing key leads to a
     * restore request.
     */
    private static final String DB_INITIALIZED = "db_initialized";

    private static final String TAG = "InAppPurchase";

    private Activity mActivity;

	private boolean mAvailable;
	
	private InAppPurchaseObserver mInAppPurchaseObserver;

	private BillingService mBillingService;

    private Handler mHandler;

	private PurchaseDatabase mPurchaseDatabase;

    /**
     * Raw response codes from the latest callbacks, converted only when read through
     * CovResponseCode; both are null until their first callback arrives.
     */
    private Consts.ResponseCode mResponseCode;
    private Consts.ResponseCode mRestoreResponseCode;

    private boolean mRestoreRequest = false;

    /*
     * InAppPurcaseのリクエストの状態
     */
    final int REQUEST_WAIT = -1;  //リクエスト処理中
    final int REQUEST_COMPLEATE = 0; //リクエスト処理完了
    final int REQUEST_RESTORE = 1; //リクエスト　リストア完了
    final int REQUEST_ERROR = 2; //エラー発生
    
    /**
     * Because it starts as REQUEST_ERROR rather than REQUEST_WAIT, Request returns true and Buy
     * may send a request before any request has been made.
     */
    private int mRequestState = REQUEST_ERROR;  //レスポンスコード取得用
    
    /*
     * InAppPurchase error codes
     */
    final int ERROR_NONE = -1;
    final int ERROR_UNKNOWN = 0;
	final int ERROR_CLIENT_INVALID = 1;
	final int ERROR_CANCELLED = 2;
	final int ERROR_INVALID_ITEM = 3;
	final int ERROR_NOT_ARROWED = 4;
    final int ERROR_RECEIPT_INVALID = 5;
	
	private int mErrorCode = ERROR_NONE;
	
    
	/**
	 * If a request is still waiting, polling callers now see REQUEST_COMPLEATE with
	 * ERROR_CANCELLED; a callback that arrives later can still overwrite both fields.
	 */
	public void resume(){
		if(mRequestState == REQUEST_WAIT){//リクエスト処理中だから強制終了前の状態から復活させる
			mRequestState = REQUEST_COMPLEATE;
			mErrorCode = ERROR_CANCELLED;
		}
	}
	
	
    /**
     * If the database has not been initialized, we send a
     * RESTORE_TRANSACTIONS request to Android Market to get the list of purchased items
     * for this user. This happens if the application has just been installed
     * or the user wiped data. We do not want to do this on every startup, rather, we want to do
     * only when the database needs to be initialized.
     */
    private void restoreDatabase() {
        // Activity.getPreferences returns preferences private to this Activity, so the flag is
        // kept per Activity and not per application.
        SharedPreferences prefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
        boolean initialized  = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            mBillingService.restoreTransactions();
        }
    }
    
	// 初期化処理
    public void Create(Activity activity){
        mActivity = activity;

        Log.d(TAG, "Create!");

		// Create a new Handler
        mHandler = new Handler();

        mInAppPurchaseObserver = new InAppPurchaseObserver(mActivity, mHandler);
        mBillingService =  new BillingService();

        mBillingService.setContext(mActivity);

		// Create a new database
        mPurchaseDatabase = new PurchaseDatabase(mActivity);
        
        ResponseHandler.register(mInAppPurchaseObserver);
        
        // A false result here means the request could not be sent; the actual supported answer
        // arrives later in onBillingSupported.
        if(!mBillingService.checkBillingSupported()){
            mActivity.showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
        if (!mBillingService.checkBillingSupported("subs")) {
        	mActivity.showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
        }

        // This sets REQUEST_WAIT, so Buy refuses purchases until onRestoreTransactionsResponse
        // sets REQUEST_COMPLEATE.
        restoreTransactions();

        Start();
    }
    
    /**
     * Unlike Restore, this marks a request as waiting and leaves mRestoreRequest unchanged.
     */
    public void restoreTransactions(){
    	mRequestState = REQUEST_WAIT;
    	mBillingService.restoreTransactions();
    }


    public void  Start() {
        ResponseHandler.register(mInAppPurchaseObserver);
    }
    
    public void Stop() {
    	ResponseHandler.unregister(mInAppPurchaseObserver); 
    }
    
    /**
     * Each resource is released only if Create assigned it, and the observer is unregistered last.
     */
    public void Destory() {
		
		if (mPurchaseDatabase != null) {
			mPurchaseDatabase.close();
		}

        if(mBillingService != null) {
            mBillingService.unbind();
        }

		this.Stop();
	}
    
	/**
	 * mAvailable is written only by onBillingSupported, so this returns false until that callback
	 * arrives.
	 */
	public boolean isAvaliable(){
		return mAvailable;
	}
	public boolean isProcessing(){
		return true;
	}
	
	public String getReceipt(){
		return mBillingService.getReceipt();
	}
	public String getSignature(){
		return mBillingService.getSignature();
	}
	
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application.
     */
    private class InAppPurchaseObserver extends PurchaseObserver {
    	
        public InAppPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
        	Log.d(TAG, "onBillingSupported!");
            mAvailable = supported;
            // A null type counts as "inapp". For "subs" nothing happens whether or not it is
            // supported, and any other type with supported true still shows the subscriptions
            // dialog.
            if (type == null || type.equals("inapp")) {
                if (supported) {
                	restoreDatabase();
                } else {
                    mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
            } else if (type.equals("subs")) {
            } else {
            	mActivity.showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        	Log.d(TAG, "onPurchaseStateChange!");
        	// Purchase state changes are only logged and do not touch the request state or error
        	// fields.
        	if (purchaseState == Consts.PurchaseState.PURCHASED) {
        		/*
        		 * Android Market is notifying us that one of our purchases was completed.
        		 */
        	} else if (purchaseState == Consts.PurchaseState.CANCELED) {
        	}
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        	Log.d(TAG, "onRequestPurchaseResponse!");
            // Every branch ends in REQUEST_COMPLEATE. The coarse mErrorCode set here is replaced
            // by a finer value when GetResponseCode re-derives it from mResponseCode.
            mResponseCode = responseCode;
        	if(responseCode == Consts.ResponseCode.RESULT_OK){
				Log.d(TAG, "responseCode : " + responseCode);
        		mErrorCode = ERROR_NONE;   //エラーなし
        		mRequestState = REQUEST_COMPLEATE;
        	}else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
        		//ユーザーがキャンセル
        		mErrorCode = ERROR_CANCELLED;
        		mRequestState = REQUEST_COMPLEATE;
        	} else {
                mErrorCode = ERROR_UNKNOWN;
                mRequestState = REQUEST_COMPLEATE;
        	}
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
        	Log.d(TAG, "onRestoreTransactionsResponse!");
            mRestoreResponseCode = responseCode;
            if(responseCode == Consts.ResponseCode.RESULT_OK){

            }

            // Any response code, success or failure, ends the wait and raises mRestoreRequest;
            // callers read GetRestoreResponeseCode to tell whether it succeeded.
            mRequestState = REQUEST_COMPLEATE;
            mRestoreRequest = true;
        }
    }
    
    /**
     * Sends the purchase with a null item type and payload. If sending fails, the
     * billing-not-supported dialog is shown and the state becomes REQUEST_ERROR; otherwise the
     * state stays REQUEST_WAIT until onRequestPurchaseResponse.
     */
    public boolean Buy(String Code){
        boolean result;

    	Log.i(TAG, "BUY method.");
    	if(mRequestState == REQUEST_WAIT){
    		Log.d(TAG, "buy other request was moving.");
			result = false;
    	} else {
            result = mBillingService.requestPurchase(Code, null, null);
            if(result == false){
                mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
            if (result) {
				Log.d(TAG, "start request! : buy");
                mRequestState = REQUEST_WAIT;   //リクエスト処理中
            }else{
				Log.d(TAG, "failed to start request : buy");
                mRequestState = REQUEST_ERROR;//リクエストが送れなかったので
            }
    	}
    	return result;
    }
    
    public boolean Buy(String Code,String itemType,String developerPayload){
    	boolean result;
        // While a request is waiting this returns false and leaves the state unchanged, without
        // showing a dialog.
        if(mRequestState == REQUEST_WAIT){
            result = false;
        }else{
            result = mBillingService.requestPurchase(Code, itemType, developerPayload);
            if(result == false){
                // The dialog depends on itemType, and any other type, including null, shows no
                // dialog on failure.
                if("inapp".equals(itemType)){
                    mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }else if("subs".equals(itemType)){
                    mActivity.showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
                }
            }

            if (result) {
                mRequestState = REQUEST_WAIT;   //リクエスト処理中
            }else{
				mRequestState = REQUEST_ERROR;//リクエストが送れなかったので
            }
        }

    	return result;
    }
    
    /**
     * Returns true when no request is waiting, meaning a new Buy will not be refused for being
     * busy.
     */
    public boolean Request(){
        if(mRequestState == REQUEST_WAIT){
            return false;
        }else{
            return true;
        }
    }


    /**
     * Writes mErrorCode as well as returning it. Codes that match no branch, including null before
     * any callback, return the previous mErrorCode unchanged; for example RESULT_DEVELOPER_ERROR
     * returns ERROR_CLIENT_INVALID, which is 1.
     */
    private int CovResponseCode(Consts.ResponseCode responseCode){
        if(responseCode == Consts.ResponseCode.RESULT_OK){
            mErrorCode = ERROR_NONE;   //エラーなし
        }else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            //ユーザーがキャンセル
            mErrorCode = ERROR_CANCELLED;
        } else if(responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE){
            mErrorCode = ERROR_INVALID_ITEM;
        }else if(responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE){
            mErrorCode = ERROR_NOT_ARROWED;
        }else if(responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE){
            mErrorCode = ERROR_INVALID_ITEM;
        }else if(responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR){
            mErrorCode = ERROR_CLIENT_INVALID;
        }else if(responseCode == Consts.ResponseCode.RESULT_ERROR){
            mErrorCode = ERROR_UNKNOWN;
        }
        return mErrorCode;
    }

    public int GetResponseCode(){
        return CovResponseCode(mResponseCode);
    }

    /**
     * Does not change mRequestState; mRestoreRequest is cleared only when the request was sent, so
     * GetRestoreRequest turns true again only once the restore response arrives.
     */
    public boolean Restore(){
        boolean result;
        result = mBillingService.restoreTransactions();

        if(result){
            mRestoreRequest = false;
        }
        return result;
    }
    
    public boolean GetRestoreRequest() {
    	return mRestoreRequest;
    }
    
    public int GetRestoreResponeseCode() {
        return CovResponseCode(mRestoreResponseCode);
    }


    /**
     * Returns one of REQUEST_WAIT (-1), REQUEST_COMPLEATE (0), REQUEST_RESTORE (1) or
     * REQUEST_ERROR (2).
     */
    public int getRequestState(){
        return mRequestState;
    }

    public void deleteReceiptData(){
        // Delegates to the billing service and leaves this object's state fields unchanged.
        mBillingService.deleteLocalPurchaseFile();
    }
}
