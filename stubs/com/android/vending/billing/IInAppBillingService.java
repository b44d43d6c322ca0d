// Stand-in for the Play in-app billing AIDL interface (no artifact is served): whatever binder it is
// given, it answers unpaid. It owns no purchases and every purchase attempt is refused. Only a test's
// own call to Stub.addPurchaseForTest makes it report a purchase.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {

        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        private static final Stub instance = new Stub();
        /**
         * Purchase data (JSON) of owned items by purchase token. Empty unless a test adds one.
         */
        private static final LinkedHashMap<String, String> owned = new LinkedHashMap<String, String>();

        /**
         * Ignores the binder and always returns one shared in-process instance, whereas the
         * generated AIDL Stub returns null for a null binder and otherwise a proxy.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return instance;
        }

        /**
         * For tests only: makes the service report one owned item and returns its purchase data.
         */
        public static String addPurchaseForTest(String sku) throws JSONException {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
            synchronized (owned) {
                owned.put(token, data);
            }
            return data;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            synchronized (owned) {
                // Only the data list is filled, and type and continuation token are ignored; the
                // real service also sends item and signature lists.
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
            }
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }

        /**
         * No purchase can be made here: the answer carries no BUY_INTENT.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }
    }
}
