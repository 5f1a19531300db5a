// Stand-in for the Play Store's In-app Billing v3 AIDL interface, com.android.vending.billing.IInAppBillingService,
// and for the store behind it (UnpaidStore): a store on which nothing was bought. Billing is supported, no product
// is known, nothing is owned and a buy request ends cancelled by the user, never in a purchase. Only a test can make
// an item owned (UnpaidStore.setOwnedPurchaseForTest).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.android.vending.utils.Purchase;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** Base of an in-process billing service. */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a bound binder: an in-process Stub. There is no Play Store app on this device, so
         * for null or any other binder the answer is the store on which nothing was bought, an UnpaidStore.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new UnpaidStore();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The store of this device: answers unpaid unless a test made an item owned. */
    final class UnpaidStore extends Stub {

        private static final int RESULT_OK = 0;
        private static final int RESULT_USER_CANCELED = 1;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        private static Purchase msOwnedPurchase;

        /** For tests only: the one purchase the store reports as owned, or null for none (the default). */
        public static void setOwnedPurchaseForTest(Purchase purchase) {
            msOwnedPurchase = purchase;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = answer(RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return answer;
        }

        /** No buy intent: "already owned" for the owned item, otherwise cancelled by the user. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Purchase owned = msOwnedPurchase;
            return answer(owned != null && owned.getSku().equals(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Purchase owned = msOwnedPurchase;
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> purchases = new ArrayList<String>();
            if (owned != null) {
                skus.add(owned.getSku());
                purchases.add(owned.getOriginalJson());
            }
            Bundle answer = answer(RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
            return answer;
        }

        /** Nothing bought here is consumable. */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }

        private static Bundle answer(int responseCode) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", responseCode);
            return answer;
        }
    }
}
