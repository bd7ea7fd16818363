/*
 * Callback that a ShopKeeper delegate implements; ShopKeeper calls it with an empty message when a
 * purchase reply succeeds.
 */
package com.elrivio.shopkeeper;

public interface ShopKeeperDelegate {
    void shopKeeperPurchaseSuccess(String message);
}
