// Stand-in for the Play Store's in-app billing service. There is no store here: the service answers
// that nothing is owned and that nothing can be bought. Only a test's own call adds an owned item.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;

public interface IInAppBillingService extends IInterface {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

        /** The service behind the binder that bindService hands over; with no store behind it, this stand-in's. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return new Stub() {
            };
        }

        /** The SKUs owned; empty unless a test adds one. */
        public static final ArrayList<String> ownedSkus = new ArrayList<>();

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            for (String sku : ownedSkus) {
                data.add("{\"productId\":\"" + sku + "\"}");
            }
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(data.size(), "")));
            return owned;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return answer;
        }
    }
}
