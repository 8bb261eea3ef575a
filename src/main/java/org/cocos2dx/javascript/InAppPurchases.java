/*
 * Wraps Google Play Billing for the app's script side through static state shared by every call.
 * init builds the BillingClient with a purchase-update listener and connects; once setup reports
 * OK, any product ID list stored by allProduct is queried and the prices are sent back as an
 * escaped JSON string. purchase looks up one product's details and then launches the billing flow,
 * whose result arrives in the update listener, which acknowledges each purchase through
 * verifySubPurchase and reports to purchasesBack. restore fetches owned in-app purchases and
 * acknowledges each purchased one the same way. init must run first, since billingClient and
 * context stay null until it does.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class InAppPurchases {		
	protected static String TAG = "InAppPurchases";
	
	// Purchases back
	public static InAppPurchasesBack purchasesBack;
	
    // Debug mode
	public static Boolean DebugMode = false;

	// Billing
	protected static BillingClient billingClient;
	/**
	 * Gates purchase and restore; it is set true only when setup returns OK, and false after a
	 * failed setup or a disconnect.
	 */
	protected static Boolean billingSetupFinished = false;

	// Context
	public static Activity context;
	/**
	 * Last ID passed to purchase(id,bType); the update listener and failed acknowledgements report
	 * against it, so a second purchase started before the first finishes changes which ID those
	 * results name.
	 */
	public static String productID = "";
	
	// Products
	protected static String jsonProductIDs = null;
	/**
	 * Stores the JSON array of IDs; if billing is not ready yet the query is deferred until
	 * onBillingSetupFinished runs it.
	 */
	public static void allProduct(String JsonProductIDs) {
		Log.d(TAG,String.format("%s.allProduct(\"%s\")",TAG,JsonProductIDs));
		jsonProductIDs = JsonProductIDs;
	    if (billingSetupFinished) {
    		queryProductDetails();	
	    }
	}
	protected static QueryProductDetailsParams.Product buildProduct(String id, String bType) {
		return QueryProductDetailsParams.Product.newBuilder()
	            .setProductId(id)
	            .setProductType(bType)
	            .build();
	}
	/**
	 * Logs the purchase time and order ID between start and end markers labelled with str.
	 */
	private static void dumpPurchase(Purchase purchase,String str) {
		Log.d(TAG,String.format("--------%s(start)--------",str));
		// The purchase token is a credential and is kept out of the log
		Log.d(TAG,"Purchase Token: <redacted>");
        Log.d(TAG,"Purchase Time: "+purchase.getPurchaseTime());
        Log.d(TAG,"Purchase OrderID: "+purchase.getOrderId());
        Log.d(TAG,String.format("--------%s(end)--------",str));
	}
	/**
	 * Makes text fit inside a quoted JavaScript string literal.
	 */
	public static String escape(String javaScriptString) {
	    String                     escapedString = javaScriptString;

	    // Escape things such as \n, \t, " or '
	    escapedString = escapedString.replace("\\","\\\\"); // Backslash
	    escapedString = escapedString.replace("\t","\\t"); // Tab
	    escapedString = escapedString.replace("\b","\\b"); // Backspace
	    escapedString = escapedString.replace("\n","\\n"); // Newline
	    escapedString = escapedString.replace("\r","\\r"); // Carriage return
	    escapedString = escapedString.replace("\f","\\f"); // Form feed
	    escapedString = escapedString.replace("\'","\\\'"); // Single quote
	    escapedString = escapedString.replace("\"","\\\""); // Double quote

	    return escapedString;
	}
    // BillingSetup
	protected static void establishConnection() {
		Log.d(TAG,String.format("%s.establishConnection()",TAG));
    	// Connection is asynchronous; readiness is known only in the callbacks below.
    	billingClient.startConnection(new BillingClientStateListener() {
    	    @Override
    	    public void onBillingServiceDisconnected() {
    	    	Log.d(TAG,"onBillingServiceDisconnected() ");
    	    	// Reconnects at once; the flag is then cleared so purchase and restore report
    	    	// Billing_Setup_Error until the new setup succeeds.
    	    	establishConnection();
    	    	billingSetupFinished = false;
    	    }

    	    @Override
    	    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
    	    	Log.d(TAG,"onBillingSetupFinished() ResponseCode:"+billingResult.getResponseCode());
    	        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
    	            // The BillingClient is ready. You can query purchases here.
    	        	billingSetupFinished = true;
    	        	// Runs a product query that allProduct stored before billing was ready.
    	        	if (jsonProductIDs!=null) queryProductDetails();
    	        } else {
    	        	billingSetupFinished = false;
    	        }
    	    }
    	});
	}
	
	// PurchaseUpdatedListener
	public static void init(Activity ctx, InAppPurchasesBack pBack) {
		// Callbacks and the activity are stored before the client is built, because the listener
		// and launchBillingFlow read them later.
		Log.d(TAG,String.format("%s.init()",TAG));
		context = ctx;
		purchasesBack = pBack;
    	// The listener set here receives every result of launchBillingFlow, including user
    	// cancels.
    	billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                	@Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                                   @Nullable List<Purchase> purchases) {
                        int  res = billingResult.getResponseCode();
                        if (res == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                            for (Purchase purchase : purchases) {
                            	// State 1 marks a new purchase; restore passes 2, and the value
                            	// goes unchanged to purchaseOk.
                            	verifySubPurchase(purchase,1);
                            }
                        } else if (res == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            // Handle an ITEM_ALREADY_OWNED response
                        	if (purchasesBack != null) purchasesBack.purchaseAlreadyOwned(productID);
                        } else if (res == BillingClient.BillingResponseCode.USER_CANCELED) {
                        	// Cancels and other errors are reported with the library's response
                        	// code and a fixed reason string.
                        	if (purchasesBack != null) purchasesBack.purchaseFailed(productID,billingResult.getResponseCode(),"User_Cancel");
                        } else {
                         	if (purchasesBack != null) purchasesBack.purchaseFailed(productID,billingResult.getResponseCode(),"Unknown");
                        }
                    }
                }).build();
		// Connect only after the client exists, since the callbacks may query products with it.
		establishConnection();
	}
	
	// Purchase
	private static void launchPurchaseFlow(ProductDetails productDetails) {
		// Builds flow parameters for a single product with no offer token; the call's own return
		// value is not checked, so the outcome is seen only in the init listener.
		Log.d(TAG,String.format("%s.launchPurchaseFlow(\"%s\")",TAG,productDetails.getProductId()));
		ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
			    ImmutableList.of(
			        BillingFlowParams.ProductDetailsParams.newBuilder()
			            .setProductDetails(productDetails)
			            .build()
			    );
         BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                     .setProductDetailsParamsList(productDetailsParamsList)
                     .build();
         billingClient.launchBillingFlow(context,billingFlowParams);	
	}
	public static void purchase(String id) {
		Log.d(TAG,String.format("%s.purchase(\"%s\")",TAG,id));
		// In debug mode billing is skipped and success is reported at once with state 1 and a
		// fixed order string.
		if (DebugMode) {
			if (purchasesBack != null) purchasesBack.purchaseOk(1,id,"0000-DebugMode-00000");
		} else {
		    // Public single-argument form always buys an in-app product.
		    purchase(id,BillingClient.ProductType.INAPP);
		}
	}
	public static void purchase(String id,String bType) {
		Log.d(TAG,String.format("%s.purchase(\"%s\",\"%s\")",TAG,id,bType));
		// Saved before the readiness check so every failure path and the later update listener
		// name this ID.
		productID = id;
		final String _bType = bType;
		if (!billingSetupFinished) {
			if (purchasesBack != null) purchasesBack.purchaseFailed(productID,-1,"Billing_Setup_Error");
		} else {
         ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
           @Override
           public void onProductDetailsResponse(BillingResult res,
                                     List<ProductDetails> productDetailsList) {
              if (res.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            	  // An OK result with no details means the ID was not found for this product type;
            	  // it is reported with the OK code.
            	  if (productDetailsList.size()== 0) {
            		  if (purchasesBack != null) purchasesBack.purchaseFailed(productID,res.getResponseCode(),"Product_List_Empty");
            	  } else {
           		   // Only the first entry is used, since the query asked for exactly one product.
           		   launchPurchaseFlow(productDetailsList.get(0));
            	  }
              } else {
            	  if (purchasesBack != null) purchasesBack.purchaseFailed(productID,res.getResponseCode(),"Product_Details_Failed");
              }
           }
         };
         queryProductDetails(productID,_bType,productDetailsResponseListener);
		}
	}   	
	// Query products
	protected static void queryProductDetails() {
		// Nothing to do unless allProduct stored a list that has not yet been answered.
		if (jsonProductIDs==null) return;
		Log.d(TAG,String.format("%s.queryProductDetails(\"%s\")",TAG,jsonProductIDs));
		List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
		try {
			// For input such as ["a","b"] this builds two in-app products; malformed JSON throws,
			// is only printed, and leaves jsonProductIDs set with no query sent.
			JSONArray pids = new JSONArray(jsonProductIDs);
			for (int i = 0, count = pids.length(); i< count; i++) {
				   productList.add(buildProduct(pids.getString(i),BillingClient.ProductType.INAPP));
			}			
			ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
		        @Override
		        public void onProductDetailsResponse(BillingResult billingResult,
		            List<ProductDetails> productDetailsList) {
		            // check billingResult
		            // process returned productDetailsList
		        	if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
		        	 // Each entry becomes an object with productID, formatted price and currency
		        	 // code, so the result is a JSON array of such objects.
		        	 List<Map<String,Object>> objs = new ArrayList<Map<String,Object>>();
			         for(int i=0;i<productDetailsList.size();i++) {
			        	 ProductDetails pd = productDetailsList.get(i);
			             Map<String,Object> objMap = new HashMap<String,Object>();	
			             objMap.put("productID",pd.getProductId());
			             objMap.put("price",pd.getOneTimePurchaseOfferDetails().getFormattedPrice());
			             objMap.put("currency",pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
			             objs.add(objMap);
			         };
			         JSONArray jArr = new JSONArray(objs);
			         Log.d(TAG,String.format("%s.queryProductDetails(\"%s\") - %s",TAG,jsonProductIDs,jArr.toString()));
				     if (purchasesBack != null) {
				    	 // Escaped so the JSON can be embedded in a quoted script string.
				    	 String eString = escape(jArr.toString());
				    	 purchasesBack.allProductDetails(eString);
					 }
		        	}
			         // Cleared whatever the response code, so a failed query is not retried on a
			         // later setup; allProduct must be called again.
			         jsonProductIDs = null;
		        }
		      };	        
		   QueryProductDetailsParams queryProductDetailsParams =
		            QueryProductDetailsParams.newBuilder()
		                    .setProductList(productList)
		                    .build();
		   billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	   
	}
	/**
	 * Single-product lookup used by purchase, with the caller's listener receiving the details.
	 */
	private static void queryProductDetails(String id,String bType,ProductDetailsResponseListener productDetailsResponseListener) {
		Log.d(TAG,String.format("%s.queryProductDetails(\"%s\",\"%s\")",TAG,id,bType));
		   ImmutableList<QueryProductDetailsParams.Product> productList =
		            ImmutableList.of(
		                    buildProduct(id,bType)
		            );	
		   QueryProductDetailsParams queryProductDetailsParams =
		            QueryProductDetailsParams.newBuilder()
		                    .setProductList(productList)
		                    .build();
		 billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);  
	}
	// Restore
	public static void restore(String id) {
		// Reports restored purchases through purchaseOk with state 2; the id argument is used only
		// for debug mode and failure callbacks.
		Log.d(TAG,String.format("%s.restore(\"%s\")",TAG,id));
		if (DebugMode) {
			// Debug mode reports success immediately with state 2 and a fixed order string.
			if (purchasesBack != null) purchasesBack.purchaseOk(2,id,"111111-DebugMode-1111");
		} else {
			if (!billingSetupFinished) {
				if (purchasesBack != null) purchasesBack.purchaseFailed(id,-1,"Billing_Setup_Error");
			} else {
			    // Query inapp purchase
			    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
			            .setProductType(BillingClient.ProductType.INAPP)
			            .build();
			    billingClient.queryPurchasesAsync(
			            queryPurchasesParams,
			            (billingResult, purchasesList) -> {
			            	if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
			            		// Owning nothing is reported as Acknowledge_Failed with the OK
			            		// code.
			            		if (purchasesList.size()==0) {
			            			if (purchasesBack != null) purchasesBack.purchaseFailed(id,billingResult.getResponseCode(),"Acknowledge_Failed");
			            		} else {
			            			for (Purchase lpurchase: purchasesList) {
			            				// Purchases in any other state, such as pending, are
			            				// skipped without any callback.
			            				if (lpurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			            					verifySubPurchase(lpurchase,2);
			            				}
			            			}	
			            		}			            		
			            	} else {
			            		if (purchasesBack != null) purchasesBack.purchaseFailed(id,billingResult.getResponseCode(),"Acknowledge_Failed");
			            	}
			            }
			    );
			}
		}
	}
	// Verify
	private static void  verifySubPurchase(Purchase purchase,int state) {
		// Acknowledges every purchase it is given, without checking whether it was already
		// acknowledged.
		Log.d(TAG,String.format("%s.verifySubPurchase(%d)",TAG,state));
	    AcknowledgePurchaseParams acknowledgePurchaseParams =
	        AcknowledgePurchaseParams.newBuilder()
	            .setPurchaseToken(purchase.getPurchaseToken())
	            .build();
	    
	    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
		  @Override
		  public void onAcknowledgePurchaseResponse(BillingResult billingResult1) {
            if (billingResult1.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
	              dumpPurchase(purchase,"acknowledgePurchase");
	              if (purchasesBack != null) {
	            	  // One purchaseOk per product in the purchase, all sharing its order ID and
	            	  // the given state.
	            	  List<String> skus = purchase.getProducts();
	            	  for (int i=0; i < skus.size(); i++) {
	              	    purchasesBack.purchaseOk(state,skus.get(i),purchase.getOrderId());
	            	  }
	            	  
	              }
            } else {
               // Failure names productID, not the purchase's own products, so during restore it
               // reports the last ID passed to purchase.
               if (purchasesBack != null) purchasesBack.purchaseFailed(productID,billingResult1.getResponseCode(),"Acknowledge_Failed");
            }	
		   } 
	   };
	  billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
	  
	  // Runs right after the request is sent, so this dump is logged before the
	  // acknowledgePurchase dump from the response.
	  dumpPurchase(purchase,"verifySubPurchase");

	}
}
