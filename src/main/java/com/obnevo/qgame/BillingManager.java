/*
 * Wraps a Play Billing client around a hardcoded in-app product. The constructor connects, and a
 * successful setup queries product details, purchase history and currently owned purchases; buy()
 * launches the purchase flow. Purchases arriving through onPurchasesUpdated or queryPurchases are
 * recorded by token in purchaseSkuMap and then consumed. The consume callback maps the token back
 * to its product and, for the hardcoded ID, calls the main menu's onPurchaseComplete. A buy()
 * issued while disconnected is kept in pendingSku and replayed once setup succeeds.
 */
package com.obnevo.qgame;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import android.util.Log;

public class BillingManager implements PurchasesUpdatedListener{
    private final Activity activity;
    private BillingClient billingClient;
    /**
     * Written only by the setup and disconnect callbacks; buy() reads it to choose between
     * purchasing now and reconnecting first.
     */
    private boolean connected;
    /**
     * Holds one deferred product: a second buy() while disconnected overwrites it, and a connected
     * buy() clears it.
     */
    private String pendingSku;
    private HashMap skuDetailsMap = new HashMap();
    /**
     * Maps purchase token to product ID, written before each consume, so the consume callback,
     * which only has the token, can tell which product was bought.
     */
    ConcurrentHashMap purchaseSkuMap = new ConcurrentHashMap(); 
    /**
     * Holds purchase tokens, not product IDs; handlePurchase adds each token at most once.
     */
    public Vector purchasedSkus = new Vector();
	
	public BillingManager(Activity activity)
	{
		this.activity = activity;		
		startConnection();
	}
	
	
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List purchases) 
	{
        int responseCode = billingResult.getResponseCode();
        // Only an OK result with a non-null list is processed; handlePurchase then skips any
        // purchase not in PURCHASED state.
        if ((responseCode == BillingClient.BillingResponseCode.OK) && (purchases != null)) {
        	for (Purchase purchase : (List<Purchase>) purchases) {
                handlePurchase(purchase);
            }
            return;
        }
        // User cancel and billing unavailable each show the player a message; other codes show
        // none.
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) 
        {
        	Game.showMessage("Cancel");
		} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) 
        {
			System.out.println();
		} else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) 
        {
        	Game.showMessage("Покупки не доступны");
		}
	}	
	
	 /**
	  * Consuming lets the same product be bought again. On OK the listener maps the captured token
	  * back to its product, logs the event and applies the hardcoded product; a failed consume
	  * shows nothing.
	  */
	 private void consumePurchase(final String purchaseToken)
	 {
		 ConsumeResponseListener object = new ConsumeResponseListener()
		 {

	            @Override
	            public void onConsumeResponse(BillingResult billingResult, String token) 
	            {
	            	if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK)
	            	{
		            	// Both callers put the token into purchaseSkuMap before calling
		            	// consumePurchase.
		            	if(purchaseSkuMap.containsKey(purchaseToken))
		            	{
		            		String sku = (String)purchaseSkuMap.get(purchaseToken);
		            		Game.logEvent("Покупка", sku, 1, "");
		            		switch(sku)
		            		{
		            	    	case "0000e346_24a2_44d1_9db5_bccccd8e5aa1":
		            	    		// When Game.mainScreen is null the purchase is still consumed
		            	    		// and logged, but onPurchaseComplete does not run.
		            	    		if(Game.mainScreen!=null) Game.mainScreen.menuScene.onPurchaseComplete();	 
		            	    		break;
		            		}
		            	}else{
		            		Game.showMessage("Purchase error.");
		            	}
	            	}
	            }
	        };
	        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
	        
	        billingClient.consumeAsync(params, object);
	        
	 }

    /**
     * Pending purchases return early, neither recorded nor consumed. Only the first product ID of
     * a purchase is used; a redelivered purchase rewrites its map entry with the same value and is
     * consumed again.
     */
    private void handlePurchase(Purchase purchase){
    	if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
    	{
    		return;
    	}
    	String purchaseToken = purchase.getPurchaseToken();
        String sku = purchase.getSkus().get(0);
        if(!purchasedSkus.contains(purchaseToken))
        {
        	purchasedSkus.add(purchaseToken);
        }
        
        purchaseSkuMap.put(purchaseToken, sku);
        
        consumePurchase(purchaseToken);
    }
	
	public void startConnection()
	{
		// Each call builds a new client that replaces the previous one. The library will not build
		// a client without enablePendingPurchases, and this object is registered for purchase
		// updates.
		billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
		billingClient.startConnection(new BillingClientStateListener()
		{

	            @Override
	            public void onBillingSetupFinished(BillingResult billingResult) {
	               // A failed setup leaves connected false and pendingSku in place, so the
	               // deferred purchase waits for the next buy().
	               if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
	                    connected = true;
	                    querySkuDetails();
		                queryPurchaseHistory();
		                queryPurchases();
		                // Example: buy(id) while disconnected stores id and reconnects; this line
		                // then calls buy(id) again, which now finds connected true and clears
		                // pendingSku.
		                if(pendingSku!=null)buy(pendingSku);
	                }
	            }
	            
	            @Override
	            public void onBillingServiceDisconnected() {
				                // Only the flag changes; the next buy() sees it and rebuilds the
				                // client through startConnection.
				                connected = false;
				}

	        }); 	
	}
	
	private void querySkuDetails(){
		
		
		List skuList = new ArrayList<>();
		skuList.add("0000e346_24a2_44d1_9db5_bccccd8e5aa1");
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		
		billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            handleSkuDetails(billingResult, skuDetailsList);
        });
		
	}
	
	private void queryPurchaseHistory()
	{
		 billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
				            handlePurchaseHistory(billingResult, purchases);
				        });
			}
	
	private static void handlePurchaseHistory(BillingResult billingResult, List purchases)
	{
		if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && purchases!=null)
		{
			for(PurchaseHistoryRecord p: (List<PurchaseHistoryRecord>) purchases)
			{
			}
				
		}
	}
	
	private void handleSkuDetails( BillingResult billingResult, List skuDetailsList )
	{
		// Details are stored whenever a list comes back, whatever the response code; a null list
		// only logs.
		if(skuDetailsList!=null)
		{
			for(SkuDetails details: (List<SkuDetails>)skuDetailsList)
			{
				skuDetailsMap.put(details.getSku(), details);				
			}			
		}
		Log.i(Game.TAG, "updateSKUDetails done");
	}
	
	public void buy(String sku){
		// When connected, details for the requested product are fetched afresh rather than read
		// from skuDetailsMap, and the first match goes to launchBillingFlow.
		if(!connected){
			pendingSku = sku;
			startConnection();
			return;
		}else{
			pendingSku = null;
			
			List skuList = new ArrayList<>();
			skuList.add(sku);
			SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
			billingClient.querySkuDetailsAsync(params,(billingResult, skuDetailsList) -> {
	            launchBillingFlow(billingResult, skuDetailsList);
	        });
			
		}
	}
	
	private void launchBillingFlow( BillingResult billingResult, List skuDetailsList )
	{
		// A null or empty list, as for an unknown product ID, launches nothing and shows nothing.
		if(skuDetailsList!=null && skuDetailsList.size()>0)
		{
			SkuDetails skuDetails = (SkuDetails)skuDetailsList.get(0);
			
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
			
			billingClient.launchBillingFlow(activity, billingFlowParams);
		}
	}
	
	public void queryPurchases()
    {
        // Returns without querying if no client exists yet; the start time is captured so the
        // handler can log the query duration.
        if (billingClient == null) {
            return;
        }

        long time = System.currentTimeMillis();
        PurchasesResponseListener listener = (billingResult, purchasesList) -> {
            handleQueryPurchases(time, billingResult, purchasesList);
        };
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), listener);
    }
	
	/**
	 * Unlike handlePurchase, this keeps only purchased items whose first product ID equals the
	 * hardcoded one (ignoring case), and it leaves purchasedSkus alone. Non-OK results only log
	 * the debug message and code.
	 */
	private void handleQueryPurchases(final long queryTime, BillingResult billingResult, final List purchasesList) {
	        int responseCode = billingResult.getResponseCode();
	        if (responseCode == BillingClient.BillingResponseCode.OK) {
	            for (Purchase purchase : (List<Purchase>)purchasesList) {
	            	
	            	String sku = purchase.getSkus().get(0);
	            	if( "0000e346_24a2_44d1_9db5_bccccd8e5aa1".equalsIgnoreCase(sku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
		            		{
				            	purchaseSkuMap.put(purchase.getPurchaseToken(), sku);
				            	consumePurchase(purchase.getPurchaseToken());
		            		}
	                
	            }
	        } else {
	            Log.e(Game.TAG, "Billing responce error " + billingResult.getDebugMessage() + ", "
	                    + billingResult.getResponseCode());
	        }
	        Log.d(Game.TAG, "Querying purchases total time: " + ( System.currentTimeMillis() - queryTime) + "ms");
	}
}
