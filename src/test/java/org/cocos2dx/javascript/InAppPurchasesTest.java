/*
 * Robolectric tests of InAppPurchases against the BillingClient in this build. Two products are
 * put in its catalog before the app starts, so setup and product queries see them. A purchase is
 * unpaid unless buy() calls payNextPurchase first. Ownership is kept per application, and each
 * Robolectric test gets a new application, so within a test a bought product stays owned. Answers
 * reach the game as scripts posted by AppActivity and are read with Game.scripts after idling.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasesTest {

    @Before
    public void startApp() {
        BillingClient.putProduct("coins_100", "$0.99", "USD");
        // The euro sign and the comma check that price text passes into the JSON unchanged.
        BillingClient.putProduct("no_ads", "€2,99", "EUR");
        Game.start();
    }

    private static String onlyScript() {
        // Fails unless exactly one script arrived.
        Game.idle();
        List<String> scripts = Game.scripts();
        assertEquals(1, scripts.size());
        return scripts.get(0);
    }

    private static void buy(String id) {
        BillingClient.payNextPurchase();
        InAppPurchases.purchase(id);
        Game.idle();
    }

    @Test
    public void allProductListsEachProductsPriceAndCurrencyAsEscapedJson() {
        InAppPurchases.allProduct("[\"coins_100\",\"no_ads\"]");
        // Every quote inside the JSON is escaped once, since allProductDetails wraps the text
        // without escaping it again.
        assertEquals("allProductDetails(\"[{\\\"productID\\\":\\\"coins_100\\\",\\\"price\\\":\\\"$0.99\\\",\\\"currency\\\":\\\"USD\\\"},"
                + "{\\\"productID\\\":\\\"no_ads\\\",\\\"price\\\":\\\"€2,99\\\",\\\"currency\\\":\\\"EUR\\\"}]\")", onlyScript());
    }

    @Test
    public void purchaseIsCancelledUnpaidOkWhenPaidAndThenAlreadyOwned() {
        // The unpaid first attempt answers purchaseFailed with code 1, User_Cancel.
        InAppPurchases.purchase("no_ads");
        Game.idle();
        buy("no_ads");
        InAppPurchases.purchase("no_ads");
        Game.idle();
        List<String> scripts = Game.scripts();
        assertEquals("purchaseFailed(\"no_ads\",1,\"User_Cancel\")", scripts.get(0));
        // The order id has the form GPA. followed by a number, as the billing client assigns it.
        assertTrue(scripts.get(1), scripts.get(1).matches("purchaseOk\\(1,\"no_ads\",\"GPA\\.\\d+\"\\)"));
        assertEquals("purchaseAlreadyOwned(\"no_ads\")", scripts.get(2));
        assertEquals(3, scripts.size());
    }

    @Test
    public void restoreAnswersEachOwnedProductOrFailsWithNoneOwned() {
        InAppPurchases.restore("no_ads");
        // With nothing owned, restore answers code 0 with Acknowledge_Failed.
        assertEquals("purchaseFailed(\"no_ads\",0,\"Acknowledge_Failed\")", onlyScript());

        buy("no_ads");
        buy("coins_100");
        // Index 0 is the failed restore, so indexes 1 and 2 are the two purchaseOk answers.
        List<String> bought = Game.scripts().subList(1, 3);
        InAppPurchases.restore("no_ads");
        Game.idle();
        // restore("no_ads") replays every owned product, coins_100 included, in purchase order,
        // with state 2 instead of 1.
        assertEquals(Arrays.asList(bought.get(0).replace("(1,", "(2,"), bought.get(1).replace("(1,", "(2,")),
                Game.scripts().subList(3, 5));
    }

    @Test
    public void purchaseFailsForAnUnknownProductOrBeforeBillingIsSetUp() {
        InAppPurchases.purchase("gold_pack");
        Game.idle();
        // With the static flag cleared, purchase and restore both answer code -1 with
        // Billing_Setup_Error.
        InAppPurchases.billingSetupFinished = false;
        InAppPurchases.purchase("no_ads");
        InAppPurchases.restore("coins_100");
        Game.idle();
        assertEquals(Arrays.asList("purchaseFailed(\"gold_pack\",0,\"Product_List_Empty\")",
                "purchaseFailed(\"no_ads\",-1,\"Billing_Setup_Error\")",
                "purchaseFailed(\"coins_100\",-1,\"Billing_Setup_Error\")"), Game.scripts());
    }

    @Test
    public void escapeMakesAStringSafeInsideAJavaScriptString() {
        // Backslash, tab, backspace, newline, return, form feed and both quote kinds each become a
        // backslash escape.
        assertEquals("a\\\\b\\tc\\bd\\ne\\rf\\fg\\'h\\\"", InAppPurchases.escape("a\\b\tc\bd\ne\rf\fg'h\""));
    }
}
