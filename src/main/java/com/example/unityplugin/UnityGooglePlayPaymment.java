/*
 * Wraps one InAppPurchase object, bound to the given activity in the constructor, behind the
 * method set that the Unity activity calls. Buying, request state, response codes, receipt,
 * signature and receipt deletion are passed straight to that object. restore, product, getValue,
 * createPriceList and isFinishedConsume return fixed values without touching it. mRestoredIDs is
 * never assigned here, so the restore getters report zero and the empty string.
 */
package com.example.unityplugin;

import android.app.Activity;

import java.util.List;

import jp.solnodex.InAppPurchase.InAppPurchase;

public class UnityGooglePlayPaymment
{
	
	public String mSignature    = "";
	public String mReceipt      = "";

	final   String PAYLOAD_SIGNETURE 			= "PAYLOAD_SIGNATURE_PLACEHOLDER";
	
	static final int RC_REQUEST 				= 10001;
	static final String TAG 					= "Paymment";
	List<String> mProductIDs                    = null;
    private Activity mParentActivity;
    private String[] mRestoredIDs;
    private InAppPurchase mInAppPurchase;
    
    public UnityGooglePlayPaymment(Activity p)
    {
        mParentActivity = p;
        mInAppPurchase  = new InAppPurchase();
        // Create must run before anything else, because resume, buy and the getters all call into
        // mInAppPurchase.
        mInAppPurchase.Create( mParentActivity);

    }
    
    public void setPublickKey(String pKey)
    {
    }
    
	public void resume()
	{
		mInAppPurchase.resume();
	}
	
	public void destroy()
	{
		// Only destroy checks for null; every other method dereferences mInAppPurchase directly.
		if(mInAppPurchase != null)
			mInAppPurchase.Destory();
	}
	
	public boolean buy(String productID)
    {
		return mInAppPurchase.Buy(productID);
    }

	public int getRequest()
	{
		return mInAppPurchase.getRequestState();
	}

    public int getPurchaseState()
    {
    	return mInAppPurchase.GetResponseCode();
    }
  
	public int getResponseCode()
	{
		return mInAppPurchase.GetResponseCode();
	}

	public boolean restore()
	{
		return false;
	}

	public int getRestoreResponseCode()
	{
		return  mInAppPurchase.GetResponseCode();
	}
	public boolean product(String[] productIDs ,int productCount)
	{
		return true;
	}

	public String getReceipt()
	{
		return mInAppPurchase.getReceipt();
	}

	public String getSignedData()
	{
		return mInAppPurchase.getSignature();
	}

	
	public String getValue(String Number)
	{
		return "取得失敗";
	}
	
	public void createPriceList( String[] productIDs) {
    }

	
    public int getRestoreCount()
    {
    	// A null restore list counts as zero entries.
    	return mRestoredIDs==null?0:mRestoredIDs.length;
    }
    
    public String getRestoreProductId(int ID)
    {
    	// A negative index, an index past the end, or a missing list gives the empty string
    	// instead of throwing; for example, with two restored IDs, index 2 returns "".
    	return mRestoredIDs==null || ID<0 || mRestoredIDs.length<=ID?"":mRestoredIDs[ID];
    }
 
    public void consumeAll()
    {
    	// Consuming is done in one step by deleting the stored receipt data, and isFinishedConsume
    	// does not reflect it.
    	mInAppPurchase.deleteReceiptData();

    }

	public int isFinishedConsume()
	{
		return 0;
	}

	public void loadPaymentData() {
	}
}
