/*
 * Base activity for Google Play in-app billing: it binds the billing service after creation,
 * starts buy flows on a background executor, and turns each completed or already-owned purchase
 * into a server report. Purchases start from purchaseGame, purchaseSticker or
 * purchasePrivateUploadSubscription, which pass the ProductType name to purchase as the developer
 * payload. The Play result comes back in onActivityResult under REQUEST_CODE. That path and the
 * owned-items restore loop both feed handleSuccessPurchase, which reports the token, stores the
 * returned permissions in LoginManager and posts a typed EventBus event. mService, the executor
 * and mPayloadsContainer live from onPostCreate to onDestroy, and the WebView offer popups get
 * mService through their JavaScript interface.
 */
package com.alvovan.lib.activities;

import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.alvovan.lib.R;
import com.alvovan.lib.artist.utils.AsyncTask;
import com.alvovan.lib.dialogs.PremiumGameInvitationWebPageInterface;
import com.alvovan.lib.dialogs.WebViewDialog;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.purchase.events.FetchPermissionsErrorEvent;
import com.alvovan.lib.purchase.events.PremiumGameSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PremiumStickerPurchasedEvent;
import com.alvovan.lib.purchase.events.PrivateUploadSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PurchaseErrorEvent;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.Permission;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class BaseMonetizationActivity extends BaseActivity implements IPurchasesUtilsInterface {
    private final String TAG = BaseMonetizationActivity.class.getSimpleName();
    /**
     * Request code that the buy intent is started with; onActivityResult ignores any result that
     * does not carry it.
     */
    public static final int REQUEST_CODE = 123;
    /**
     * Keys of the purchase JSON that Play returns, also used as request parameter names in
     * reportPurchaseInfo.
     */
    private static final String PRODUCT_ID = "productId";
    private static final String ORDER_ID = "orderId";
    private static final String PURCHASE_TOKEN = "purchaseToken";
    private static final String DEVELOPER_PAYLOAD = "developerPayload";
    private static final String TOKEN = "token";
    private static final String SKU = "sku";

    /**
     * In-App Billing service
     */
    protected IInAppBillingService mService;
    /**
     * In-App Billing service connection
     */
    private ServiceConnection mServiceConnection;
    /**
     * Executor to avoid UI thread blocking
     */
    private ExecutorService mExecutorService;

    private ProgressDialog mProgressDialog;
    /**
     * Maps a sku to the extra object handed in when that sku's purchase was started;
     * handleSuccessPurchase reads it back for PREMIUM_GAME. Created in onPostCreate and set to
     * null in onDestroy.
     */
    private HashMap<String, Object> mPayloadsContainer;
    /**
     * Item type of the most recent purchase call, needed when onActivityResult receives response
     * code 7 and must restore owned items of that type.
     */
    protected PurchaseType mLastPurchasedType;

    /**
     * The constant names double as the developer payload sent with a purchase, and
     * handleSuccessPurchase maps the payload back with valueOf, so renaming a constant breaks
     * restoring purchases made under the old name.
     */
    protected enum ProductType {
        PREMIUM_GAME,
        PREMIUM_STICKER,
        PRIVATE_UPLOAD
    }

    /**
     * Wraps the item type string that the billing service takes: "inapp" for one-time items,
     * "subs" for subscriptions.
     */
    enum PurchaseType {
        IN_APP("inapp"),
        SUBSCRIBE("subs");

        String mPurchaseType;

        PurchaseType(String type) {
            mPurchaseType = type;
        }
    }

    /**
     * Callback for updatePermissions; on the main thread, exactly one of success or fail is
     * called.
     */
    public interface IOnPermissionsFetched {
        void success();

        void fail(Exception error);
    }

    /**
     * Creates a cached thread pool on first use, so calls after releaseExecutorService get a fresh
     * pool instead of a shut-down one.
     */
    private ExecutorService getExecutorService() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        return mExecutorService;
    }

    private void releaseExecutorService() {
        if (mExecutorService != null) {
            // shutdownNow interrupts running purchase or consume tasks, so work still in flight
            // when the activity is destroyed is abandoned.
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
    }

    /**
     * Cancels the dialog and drops it, so the next showLoadingProgress builds a new one; it must
     * follow a showLoadingProgress call.
     */
    protected void cancelProgress() {
        mProgressDialog.cancel();
        mProgressDialog = null;
    }

    protected void showLoadingProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(getResources().getText(R.string.Loading));
        mProgressDialog.show();
    }

    /**
     * Shows the progress dialog, fetches the user info on a new thread, and reports back on the
     * main thread. bindActivity ties delivery of the result to this activity.
     */
    public void updatePermissions(final IOnPermissionsFetched listener) {
        showLoadingProgress();
        AndroidObservable
                .bindActivity(this, Observable.<Void>create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> subscriber) {
                        // The fetched value goes to onNext, which ignores it; only completion or
                        // error matters to the caller.
                        subscriber.onNext(RequestsManager.getInstance().fetchUserInfo(null));

                        subscriber.onCompleted();
                    }
                }))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        // Completion hides the progress dialog first and then tells the listener,
                        // so the listener may start a new progress dialog itself.
                        cancelProgress();
                        if (listener != null) {
                            listener.success();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelProgress();
                        //TODO: Replace with error code and text
                        FetchPermissionsErrorEvent fetchPermissionsErrorEvent = new FetchPermissionsErrorEvent(e.getMessage());
                        EventBus.getDefault().post(fetchPermissionsErrorEvent);
                        if (listener != null) {
                            listener.fail(fetchPermissionsErrorEvent);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // mService is set only while the binding is connected and goes back to null on disconnect;
        // every billing call below uses it directly, so those calls need the service to be
        // connected.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes the bind target that one app's
        // billing service.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // The payload map is created here, not in a constructor, so it exists only after
        // onPostCreate has run.
        mPayloadsContainer = new HashMap<>();
    }


    public void applyToCurrentUserAllInappPurchasedItems() {
        applyToCurrentUserPurchasedItems(PurchaseType.IN_APP);
    }

    /**
     * Replays every owned purchase of the given type through handleSuccessPurchase, one page at a
     * time, and returns true if at least one purchase record was handed on. It makes blocking
     * billing calls, so it is run off the main thread by purchase. The true result does not wait
     * for the asynchronous server reports.
     */
    private boolean applyToCurrentUserPurchasedItems(PurchaseType purchaseType) {
        String continuationToken = "";
        boolean restoreItemFlag = false;
        boolean hasMorePurchases;

        do {
            // Cleared at the start of each round, so a failed response or an exception ends the
            // loop instead of repeating the same page.
            hasMorePurchases = false;
            try {
                // The first call passes an empty token; each later call passes the continuation
                // token from the previous page. For example, pages A and B are fetched with "" and
                // then token A, and the loop stops when page B returns no token.
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), purchaseType.mPurchaseType, continuationToken);
                final int response = ownedItems.getInt("RESPONSE_CODE");

                if (response == 0) {
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    if (!TextUtils.isEmpty(continuationToken)) {
                        hasMorePurchases = true;
                    }
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    if (purchaseDataList != null) {
                        for (String purchaseJson : purchaseDataList) {
                            // A record missing productId, purchaseToken or developerPayload throws
                            // JSONException, which ends the whole loop. Records already handled in
                            // that page stay handled.
                            JSONObject jo = new JSONObject(purchaseJson);
                            String productId = jo.getString(PRODUCT_ID);
                            String orderId;
                            if (jo.has(ORDER_ID)) {
                                orderId = jo.getString(ORDER_ID);
                            } else {
                                orderId = null;
                            }
                            String purchaseToken = jo.getString(PURCHASE_TOKEN);
                            String payload = jo.getString(DEVELOPER_PAYLOAD);
                            // The developer payload goes in as the product type, so it must be a
                            // ProductType name for handleSuccessPurchase to dispatch it.
                            handleSuccessPurchase(payload, productId, purchaseToken, orderId);
                            restoreItemFlag = true;
                        }
                    } else {
                        Log.e(TAG, "null purchaseDataList");
                    }

                } else {
                    // A non-zero response shows a toast with the raw code appended, then the loop
                    // ends because hasMorePurchases is still false.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BaseMonetizationActivity.this, getString(R.string.could_not_get_purchases)+response, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (RemoteException | JSONException e) {
                Log.e(TAG, "Exception during getPurchases:" + e);
            }
        } while (hasMorePurchases);
        return restoreItemFlag;
    }

    /**
     * Requests a buy intent, checks that billing is supported for the type, and launches the Play
     * purchase screen. The result arrives later in onActivityResult. Runs on the executor thread,
     * so every toast is posted with runOnUiThread.
     */
    private void purchase(String sku, final PurchaseType mytype, String payload) throws RemoteException, IntentSender.SendIntentException, JSONException {
        mLastPurchasedType = mytype;
        Bundle buyIntentBundle;
        buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku, mytype.mPurchaseType, payload);
        int response = buyIntentBundle.getInt("RESPONSE_CODE");

        // 7 = item already owned
        if (response == 7) {
            // When the item is already owned and the restore loop found at least one owned
            // purchase of this type, those are reported instead of launching a buy screen. If
            // nothing was found, the flow goes on to the support check.
            if (startAlreadyOwnedProcess(mytype, sku)) {
                return;
            }
        }
        // The support check comes after getBuyIntent, so the buy intent is requested even when
        // billing turns out to be unsupported; in that case a toast appears and nothing is
        // launched.
        response = mService.isBillingSupported(3, getPackageName(), mytype.mPurchaseType);

        if (response != 0) {
            //TODO: provide detailed response code
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseMonetizationActivity.this, getString(R.string.in_app_billing_unsupported) + mytype.mPurchaseType, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // A bundle without BUY_INTENT launches nothing and gives no message.
        if (pendingIntent != null) {
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        }
    }

    /**
     * Replays all owned purchases of the type through the restore loop; it returns whether any
     * were found.
     */
    private boolean startAlreadyOwnedProcess(PurchaseType mytype, String sku) {
        return applyToCurrentUserPurchasedItems(mytype);
    }

    /**
     * Starts a subscription purchase tagged PREMIUM_GAME on the executor. gameMetaInfo is stored
     * under the sku so that handleSuccessPurchase can attach it to the purchased event.
     */
    protected void purchaseGame(final String sku, final GameMetaInfo gameMetaInfo) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    purchase(sku, PurchaseType.SUBSCRIBE, ProductType.PREMIUM_GAME.toString());
                    // The map entry is written only after purchase returns normally, so if
                    // purchase throws, no entry is stored for the sku.
                    mPayloadsContainer.put(sku, gameMetaInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With the greenrobot EventBus, this receives every posted event type while the activity is
     * registered; here it does nothing.
     */
    public void onEvent(Object event) {

    }

    @Override
    public void unregisterPurchasesEventListener() {

    }

    /**
     * Posts the purchase token, sku and order id to the purchase report URL and returns the raw
     * response body. orderId may be null when Play left it out.
     */
    protected String reportPurchaseInfo(String token, String sku, String orderId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(TOKEN, token);
        params.put(SKU, sku);
        params.put(ORDER_ID, orderId);
        return ConnectionManager.performPostTo(ConnectionManager.getPurchaseReportUrl(), params);
    }

    /**
     * Any sku containing "subscription" is treated as a subscription, as is a null sku. For
     * example, "stickers_subscription" gives SUBSCRIBE and "sticker_42" gives IN_APP.
     */
    private PurchaseType buildPurchaseType(String sku) {
        return (sku != null && !sku.contains("subscription")) ? PurchaseType.IN_APP : PurchaseType.SUBSCRIBE;
    }

    /**
     * The sticker sku chooses its own item type, unlike the game and private upload purchases,
     * which always use SUBSCRIBE.
     */
    @Override
    public void purchaseSticker(final String sku) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    purchase(sku, buildPurchaseType(sku), ProductType.PREMIUM_STICKER.toString());

                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void purchasePrivateUploadSubscription(final String sku) {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    purchase(sku, PurchaseType.SUBSCRIBE, ProductType.PRIVATE_UPLOAD.toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Consumes an owned one-time item on the executor thread so it can be bought again.
     */
    private void consumeItem(final String token) throws RemoteException {
        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                // Starts at -1, so a RemoteException leaves a non-zero response and no toast
                // appears.
                int response = -1;
                try {
                    response = mService.consumePurchase(3, getPackageName(), token);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (response == 0) {
                    //TODO: localization
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BaseMonetizationActivity.this, "Successfully consumed!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports the purchase to the server, rebuilds the user's permissions from the reply, and
     * posts the matching purchased event. productType is the developer payload string. The server
     * call runs in doInBackground, and the result is handled in onPostExecute.
     */
    public void handleSuccessPurchase(final String productType, final String sku, final String token, final String orderId) {
        //TODO: use RXAndroid for this logic
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                String jsonResult = reportPurchaseInfo(token, sku, orderId);
                JSONObject jsonObject = null;
                try {
                    // A response that is not valid JSON becomes a null result, which onPostExecute
                    // shows as a failed purchase.
                    jsonObject = new JSONObject(jsonResult);
                } catch (JSONException e) {
                    Log.e(TAG, "reportPurchaseInfo response error: " + e.getMessage());
                }
                return jsonObject;
            }

            @Override
            protected void onPostExecute(JSONObject jsonResult) {
                if (jsonResult == null) {
                    showFailedPurchaseMessage(null);
                } else {
                    try {
                        Log.d(TAG, "Response " + jsonResult.toString());
                        // The reply must hold "result":"success" and a "data" array of objects
                        // with product, remaining_quantity and remaining_hours. Any other result
                        // value shows the failure toast.
                        if (jsonResult.getString("result").equals("success")) {
                            Log.d(TAG, "productType " + productType);
                            JSONArray alvoVanResponse = jsonResult.getJSONArray("data");
                            List<Permission> userPermissions = new ArrayList<>(alvoVanResponse.length());
                            for (int i = 0; i < alvoVanResponse.length(); i++) {
                                JSONObject jObj = (JSONObject) alvoVanResponse.get(i);
                                String product = jObj.getString("product");
                                Integer remainingQuantity = jObj.getInt("remaining_quantity");
                                Integer remainingHours = jObj.getInt("remaining_hours");

                                Permission permission = new Permission(product, remainingQuantity, remainingHours);

                                userPermissions.add(permission);
                            }
                            // The parsed list replaces the user's permissions as a whole. An empty
                            // "data" array leaves the user with no permissions.
                            LoginManager.getInstance().setUserPermissions(userPermissions);

                            Log.d(TAG, "productType " + productType);
                            //TODO: change String value to enum
                            switch (ProductType.valueOf(productType)) {
                                case PREMIUM_GAME:
                                    // Gives null when this activity never stored an entry for the
                                    // sku, such as for a purchase replayed by the restore loop;
                                    // the event then carries null.
                                    GameMetaInfo gameMetaInfo = (GameMetaInfo) mPayloadsContainer.get(sku);
                                    EventBus.getDefault().post(new PremiumGameSubscriptionPurchasedEvent(gameMetaInfo));
                                    break;
                                case PREMIUM_STICKER:
                                    EventBus.getDefault().post(new PremiumStickerPurchasedEvent(sku));
                                    break;
                                case PRIVATE_UPLOAD:
                                    EventBus.getDefault().post(new PrivateUploadSubscriptionPurchasedEvent());
                                    break;
                            }
                        } else {
                            showFailedPurchaseMessage(null);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }.execute();
    }

    /**
     * Shows "purchase failed" alone, or "purchase failed : <message>" when a custom message is
     * given.
     */
    private void showFailedPurchaseMessage(final String customMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseMonetizationActivity.this,
                        customMessage != null ? getString(R.string.purchase_failed) + " : " + customMessage : getString(R.string.purchase_failed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Looks up the localized price string of one one-time item. It returns the price of the first
     * details entry, or null when the details list is missing or empty. The response code is not
     * checked.
     */
    public String getInAppProductPrice(String sku) throws Exception {
        String purchaseInfo = null;
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(sku);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), PurchaseType.IN_APP.mPurchaseType, querySkus);
        ArrayList<String> responseList
                = skuDetails.getStringArrayList("DETAILS_LIST");

        if (responseList != null) {
            for (String thisResponse : responseList) {
                JSONObject object = new JSONObject(thisResponse);
                purchaseInfo = object.getString("price");
                break;
            }
        }
        return purchaseInfo;
    }

    /**
     * Lists (sku, purchase token) pairs for owned one-time items from a single page, since no
     * continuation token is passed. Returns null on a non-zero response, and an empty list when
     * either data list is missing.
     */
    public List<Pair<String, String>> getPurchases() throws RemoteException, JSONException {
        Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
        int response = ownedItems.getInt("RESPONSE_CODE");
        Log.d(TAG, "response: " + response);
        if (response == 0) {
            ArrayList<Pair<String, String>> productsList = new ArrayList<Pair<String, String>>();
            ArrayList<String> ownedSkus =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if(purchaseDataList != null && ownedSkus != null) {
                // The two lists are matched by index: entry i of the item list names the sku for
                // entry i of the data list.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String sku = ownedSkus.get(i);

                    JSONObject jo = new JSONObject(purchaseData);
                    String token = jo.getString(PURCHASE_TOKEN);

                    productsList.add(new Pair<>(sku, token));
                }
            } else {
                Log.e(TAG, "getPurchases unexpected null");
            }
        return productsList;
        }
        return null;
    }

    /**
     * Same shape as getPurchases, but it reads the bundle that getSkuDetails returns for the one
     * queried sku under the given item type.
     */
    public List<Pair<String, String>> getInAppPurchases(PurchaseType type, String qSku) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(qSku);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), type.mPurchaseType, querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<Pair<String, String>> productsList = new ArrayList<Pair<String, String>>();
            ArrayList<String> ownedSkus =
                    skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList =
                    skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if(purchaseDataList != null && ownedSkus != null) {
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String sku = ownedSkus.get(i);

                    JSONObject jo = new JSONObject(purchaseData);
                    String token = jo.getString(PURCHASE_TOKEN);

                    productsList.add(new Pair<>(sku, token));
                }
            } else {
                Log.e(TAG, "getInAppPurchases unexpected null");
            }
            return productsList;
        }
        return null;
    }

    /**
     * Handles the Play purchase screen's result, matched by REQUEST_CODE. A missing RESPONSE_CODE
     * extra reads as 0 and takes the success path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || requestCode != REQUEST_CODE) {
            return;
        }
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (responseCode == 7) {
            // The user already owns the item, so owned purchases of the last requested type are
            // replayed instead. Here the restore loop runs on the calling thread.
            startAlreadyOwnedProcess(mLastPurchasedType, null);
        } else if (responseCode == 0) {
            try {
                // Null or malformed purchase data, or a missing key, throws into the catch below,
                // which logs the error and posts a PurchaseErrorEvent.
                JSONObject jo = new JSONObject(purchaseData);
                String token = jo.getString(PURCHASE_TOKEN);
                String sku = jo.getString(PRODUCT_ID);
                String payload = jo.getString(DEVELOPER_PAYLOAD);
                String orderId = null;

                if (jo.has(ORDER_ID)) {
                    orderId = jo.getString(ORDER_ID);
                }

                if (payload != null && sku != null && token != null) {
                    handleSuccessPurchase(payload, sku, token, orderId);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BaseMonetizationActivity.this, getString(R.string.failed_to_purchase), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                getEventBus().post(new PurchaseErrorEvent());
            }
        } else {
            // Any other code, including user cancel, is logged and posted as a PurchaseErrorEvent.
            Log.e(TAG, "Google Play purchase error: " + responseCode);
            getEventBus().post(new PurchaseErrorEvent());
        }
    }

    protected boolean isPurchaseOfferPopupVisible() {
        // Uses the same "webviewDialog" tag that showPurchaseOfferPopup shows the dialog under.
        Fragment fragment = getFragmentManager().findFragmentByTag("webviewDialog");
        return fragment != null && fragment.isVisible();
    }

    /**
     * Appends the device's country code and, when Play services are missing, a bare flag. The
     * origin URL must already have a query string: "…/offer?id=5" becomes
     * "…/offer?id=5&locale=US", or "…/offer?id=5&locale=US&noGooglePlayServices".
     */
    private String buildPurchaseUrl(String originUrl) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(originUrl);
        stringBuilder.append("&");
        stringBuilder.append("locale");
        stringBuilder.append("=");
        stringBuilder.append(Locale.getDefault().getCountry());
        if (!Utils.isGooglePlayServiceAvailable(this)) {
            stringBuilder.append("&");
            stringBuilder.append("noGooglePlayServices");
        }
        return stringBuilder.toString();
    }

    private void showPurchaseOfferPopup(String url, PremiumGameInvitationWebPageInterface javasciptInterface) {
        WebViewDialog webviewDialog = (WebViewDialog) getFragmentManager().findFragmentByTag("webviewDialog");
        // Any previous offer dialog is removed first so that only one exists under the tag.
        // commitAllowingStateLoss lets this run after the state has been saved.
        if (webviewDialog != null) {
            getFragmentManager().beginTransaction().remove(webviewDialog).commitAllowingStateLoss();
        }

        webviewDialog = new WebViewDialog();

        Bundle bundle = new Bundle();
        bundle.putString("urlAddress", buildPurchaseUrl(url));
        webviewDialog.setArguments(bundle);
        // A finishing activity gets no dialog. The JavaScript interface and the cache setting are
        // applied only after show().
        if (!isFinishing()) {
            webviewDialog.show(getFragmentManager(), "webviewDialog");
            webviewDialog.addJavascriptInterface(javasciptInterface);
            webviewDialog.disableCache();
        }
    }

    @Override
    public void initiatePremiumGameSubscription(String productId) {
        // The interface is built with mService as it is at call time, so it is null if the billing
        // service is not connected yet.
        showPurchaseOfferPopup(ConnectionManager.getPremiumGameSubscriptionInviteUrl(productId), new PremiumGameInvitationWebPageInterface(null, mService, getPackageName()));

    }

    @Override
    public void initiateSmartPlayPremiumGameSubscription(String productId, PremiumGameInvitationWebPageInterface javascriptInterface) {
        showPurchaseOfferPopup(ConnectionManager.getPremiumSmartPlayGameSubscriptionInviteUrl(productId), javascriptInterface);

    }

    @Override
    public void initiatePremiumStickerPurchase(String productId) {
        showPurchaseOfferPopup(ConnectionManager.getPremiumStickerInviteUrl(productId), new PremiumGameInvitationWebPageInterface(null, mService, getPackageName()));
    }

    public void initiatePremiumSmartPlayStickerPurchase(String productId, PremiumGameInvitationWebPageInterface javascriptInterface) {
        showPurchaseOfferPopup(ConnectionManager.getPremiumSmartPlayStickerInviteUrl(productId), javascriptInterface);
    }

    @Override
    public void initiatePrivateUploadPurchase() {
        // Private upload uses a fixed product id rather than one from the caller.
        showPurchaseOfferPopup(ConnectionManager.getPrivateUploadInviteUrl("it.alvovan.share.private"), new PremiumGameInvitationWebPageInterface(null, mService, getPackageName()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection exists only once onPostCreate has run, so destroying before that skips
        // the unbind.
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }

        releaseExecutorService();

        if (mPayloadsContainer != null) {
            // Stored sku payloads are dropped, so purchases finishing after this point get no
            // GameMetaInfo.
            mPayloadsContainer.clear();
        }
        mPayloadsContainer = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Event delivery is active only between onResume and onPause, so events posted while the
        // activity is paused do not reach it.
        registerEventBus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseEventBus();
    }
}
