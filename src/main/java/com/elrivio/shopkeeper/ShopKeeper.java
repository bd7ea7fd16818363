/*
 * Keeps one shared ShopKeeper that registers a user and forwards purchase results. Callers get it
 * from getShopKeeper and call init with a Context before anything else, because hasUser and the
 * success callback read the "YB" preferences through that Context. ensureUser and free each start
 * a parser with this object as its delegate. ybDidFinishWithSuccess then routes the reply by its
 * sender name: a registration reply stores the returned key, and a purchase reply calls the
 * ShopKeeperDelegate held weakly in delegate.
 */
package com.elrivio.shopkeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evmelio.model.ybResponse;
import com.evmelio.parser.YbPurchaseParser;
import com.evmelio.parser.YbRegistrationParser;

import java.lang.ref.WeakReference;

public class ShopKeeper implements ybResponse {
    /**
     * Held weakly, so a collected delegate simply gets no callback; the referent must be a
     * ShopKeeperDelegate, or the cast on purchase success throws ClassCastException.
     */
    public WeakReference delegate;
    private Context context;
    private static ShopKeeper shopKeeper;
    private YbPurchaseParser purchaseParser;
    private YbRegistrationParser registrationParser;
    
    /**
     * The class lock makes two first callers share one instance.
     */
    static public ShopKeeper getShopKeeper() {
        synchronized (ShopKeeper.class) {
            if (ShopKeeper.shopKeeper == null) {
                ShopKeeper.shopKeeper = new ShopKeeper();
            }
        }
        return ShopKeeper.shopKeeper;
    }

    /**
     * Only the first non-null Context is kept; later calls with a different Context are ignored.
     */
    public void init(Context context) {
        synchronized(this) {
            if (this.context == null) {
                this.context = context;
            }
        }
    }
    
    public void free(String productId) {
        if (hasUser()) {
            // Sends only when a key is already stored; otherwise the call does nothing.
            sendPurchaseNotification("FRE" + productId);
        }
    }

    private void sendPurchaseNotification(String productId) {
        purchaseParser = new YbPurchaseParser();
        purchaseParser.setDelegate(this);
        purchaseParser.execute(context, productId, productId);
    }
    
    public void ensureUser() {
        if (!hasUser()) {
            Log.i("ShopKeeper", "ENSURING USER");
            registrationParser = new YbRegistrationParser();
            registrationParser.setDelegate(this);
            registrationParser.doDummyRegistration(context);
        }
    }
    
    public boolean hasUser() {
        SharedPreferences prefs = context.getSharedPreferences("YB", Context.MODE_PRIVATE);
        String key = prefs.getString("KEY", null);
        return (key != null);
    }
    
    @Override
    public void ybDidFinishWithSuccess(String sender) {
        // The sender name and the parser field are both checked; the registration parser is
        // cleared afterwards, so a later ensureUser builds a new one.
        if (sender.equals("YbRegistrationParser") && registrationParser != null) {
            if (registrationParser.userKey != null) {
                Log.i("ShopKeeper", "Registration OK");
                SharedPreferences prefs = context.getSharedPreferences("YB", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("KEY", registrationParser.userKey);
                editor.putString("EMAIL", registrationParser.userEmail);
                editor.commit();
            } else {
                Log.i("ShopKeeper", "Registration Failed");
            }
            registrationParser = null;
        } else if (sender.equals("YbPurchaseParser") && purchaseParser != null) {
            if (delegate != null && delegate.get() != null) {
                ((ShopKeeperDelegate)delegate.get()).shopKeeperPurchaseSuccess("");
            }
        }
    }

    @Override
    public void ybDidFinishWithError(String error) {
        Log.i("ShopKeeper", "ybDidFinishWithError " + error);
    }
}
