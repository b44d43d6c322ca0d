/*
 * Shows four donation buttons, each starting an in-app purchase of a fixed product through the
 * Play billing service bound in onCreate. Before each purchase, consumePurchases consumes every
 * owned in-app item page by page, so that the same product can be bought again. The purchase flow
 * is started on the activity with request code 8820. The static handlePurchaseResult reacts to
 * that code by consuming the new purchase on a background thread and showing a thank-you or error
 * dialog. billingService and serviceConnection are static, so they are shared by all instances and
 * by the static result handler.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.ViewTints;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DonateFragment extends Fragment {

    /**
     * Null until onServiceConnected and again after a disconnect; calls made while it is null
     * throw a NullPointerException, which the callers' try blocks catch.
     */
    private static IInAppBillingService billingService;

    // Service binding to the Google Play billing service.
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceDisconnected(ComponentName name) {
            FaLog.info("Service disconnected.");
            billingService = null;
        }

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            FaLog.info("Service bound.");
            // Wraps the binder in the AIDL proxy used for all billing calls.
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Consumes all owned purchases, following continuation tokens.
     */
    private void consumePurchases(String continuationToken) {

        try {
            // Billing API version 3 with the "inapp" type; a null continuation token asks for the
            // first page.
            Bundle ownedItems = billingService.getPurchases(3, getActivity().getPackageName(), "inapp", continuationToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // Zero is the billing OK response; any other code skips consumption without logging.
            if (response == 0) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject obj = new JSONObject(purchaseData);
                    // Prefers the "token" key and falls back to "purchaseToken", giving an empty
                    // string when neither is present.
                    String token = obj.optString("token", obj.optString("purchaseToken"));
                    billingService.consumePurchase(3, getActivity().getPackageName(), token);
                }

                // Recurses once per page until the service stops returning a continuation token;
                // an exception on any page ends the loop and is logged.
                if (ownedItems.getString("INAPP_CONTINUATION_TOKEN") != null){
                    consumePurchases(ownedItems.getString("INAPP_CONTINUATION_TOKEN"));
                }

            }

        } catch (Exception e) {
            FaLog.warn("Cannot consume purchases.", e);
        }

    }

    /**
     * Initiates purchase process. Opens GooglePlay dialog.
     */
    private void startPurchase(String sku) {

        // Consume already owned items before buying.
        try {
            consumePurchases(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The SKU is passed again as the developer payload.
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getActivity().getPackageName(),
                    sku, "inapp", sku);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code 8820 must match the check in handlePurchaseResult; the flag arguments
            // are all zero.
            getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                    8820, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
                    Integer.valueOf(0).intValue());
        } catch (Exception e) {
            // Any failure, including an unbound service or a missing BUY_INTENT, ends in the error
            // dialog.
            FaLog.warn("Cannot process payment.", e);
            showPurchaseErrorDialog(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppSettings.getInstance().reapplyLanguage(getActivity());

        // Root view
        View root = inflater.inflate(R.layout.main_fragment_donate, null);

        // Buttons in a fragment
        root.findViewById(R.id.donate1).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startPurchase("donate.d1"); }
        });
        root.findViewById(R.id.donate5).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startPurchase("donate.d5"); }
        });
        root.findViewById(R.id.donate10).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startPurchase("donate.d10"); }
        });
        root.findViewById(R.id.donate20).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startPurchase("donate.d20"); }
        });

        // Tint buttons
        ViewTints.tintButtonById(root, R.id.donate1, 0xFF016CB2);
        // Each donation button gets its own tint colour.
        ViewTints.tintButtonById(root, R.id.donate5, 0xFF017FD1);
        ViewTints.tintButtonById(root, R.id.donate10, 0xFF26A65B);
        ViewTints.tintButtonById(root, R.id.donate20, 0xFFD91E18);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind to the Google Play billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android 5.0 and later reject implicit service intents, so the Play Store package is set
        // explicitly.
        serviceIntent.setPackage("com.android.vending");
        FaLog.info("Running bind service.");
        // BIND_AUTO_CREATE starts the service if needed; billingService is filled in
        // asynchronously by serviceConnection.
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbind service.
        if (billingService != null) {
            try {
                getActivity().unbindService(serviceConnection);
            } catch (Exception e) {
            }
        }
    }


    private static void showThanksDialog(Context context) {
        final AlertDialog.Builder errBuilder = new AlertDialog.Builder(context, R.style.MyDialog);
        errBuilder.setTitle(R.string.donate_title);
        errBuilder.setMessage(R.string.donate_text);
        errBuilder.setCancelable(true);
        errBuilder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errBuilder.show();
    }

    private static void showPurchaseErrorDialog(Context context) {
        final AlertDialog.Builder errBuilder = new AlertDialog.Builder(context, R.style.MyDialog);
        errBuilder.setTitle(R.string.common_error);
        errBuilder.setMessage(R.string.error_donation_failed);
        errBuilder.setCancelable(true);
        errBuilder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errBuilder.show();
    }

    /**
     * Handles the result of the Google Play purchase activity.
     */
    public static void handlePurchaseResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // Only request code 8820 is handled, so the caller can pass every activity result here.
        if (requestCode == 8820) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only RESULT_OK with parseable purchase data leads to consumption and thanks;
            // anything else shows the error dialog.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    final String token = jo.getString("purchaseToken");

                    // The blocking binder call runs off the UI thread, and the thank-you dialog is
                    // shown without waiting for it; a failed consume is only logged.
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                billingService.consumePurchase(3, activity.getPackageName(), token);
                                FaLog.info("Purchase consumed.");
                            } catch (Exception e) {
                                FaLog.warn("Cannot consume purchase.", e);
                                e.printStackTrace();
                            }
                        }
                    });
                    th.start();

                    showThanksDialog(activity);

                } catch (JSONException e) {
                    showPurchaseErrorDialog(activity);
                }
            } else {
                showPurchaseErrorDialog(activity);
            }
        }
    }
}
