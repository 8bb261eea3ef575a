/*
 * Receiver of InAppPurchases' answers; AppActivity implements it and forwards each answer to the
 * game script of the same name.
 */
package org.cocos2dx.javascript;

/**
 * Answers of InAppPurchases. state: 1 bought, 2 restored.
 */
public interface InAppPurchasesBack {
      void purchaseOk(int state,String productID,String orderId);

      void purchaseFailed(String productID,int code,String reason);

      void purchaseAlreadyOwned(String productID);

      void allProductDetails(String escapedJson);
}
