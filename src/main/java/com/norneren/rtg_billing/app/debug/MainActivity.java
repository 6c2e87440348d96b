/*
 * A debug screen that drives BillingAPI by hand and shows its log output. Startup is chained:
 * onCreate adds or restores the fragment, the fragment's onAttach stores the activity as its
 * callback, and onCreateView sets outputPane before calling fragmentReady. Only then is the
 * BillingAPI created. This order matters because every log and error call writes to
 * fragment.outputPane. The three button methods all act on the one fixed product ID, so a purchase
 * can be followed by a query and a consume of that same item.
 */
package com.norneren.rtg_billing.app.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norneren.rtg_billing.app.BillingAPI;
import com.norneren.rtg_billing.app.LocalLogger;
import com.norneren.rtg_billing.app.R;

/**
 * Serves as the LocalLogger handed to BillingAPI, so billing messages show in logcat and in the
 * on-screen pane.
 */
public class MainActivity extends Activity implements ActivityCallback, LocalLogger {

    static final String TAG = "RTGBilling";

    protected PlaceholderFragment fragment          = null;
    protected BillingAPI          API;
    /**
     * Shared by purchaseTest and consumeTest, so a consume always targets what the test purchase
     * bought.
     */
    final String                  TEST_ID           = "default.black_diamond.1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A fresh fragment is added only when there is no saved state; on restore (e.g. after
        // rotation) the fragment manager brings back the old one, which then gets the view.
        fragment = new PlaceholderFragment();
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        } else {
            fragment = (PlaceholderFragment) getFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void fragmentReady() {
        log("startup");
        log("Creating IAB helper.");
        // Creating the API here rather than in onCreate ensures outputPane exists before
        // initializeLocal starts logging through this activity.
        API = new BillingAPI();
        API.initializeLocal(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("Destroying helper.");
        API.destroy();
    }

    @Override
    public void log(String message) {
        Log.d(TAG, message);
        // Appends rather than replaces, so the pane builds a running transcript with one message
        // per line.
        fragment.outputPane.setText(fragment.outputPane.getText() + message + "\n");

    }

    @Override
    public void error(String message) {
        Log.e(TAG, "ERROR: " + message);
        // The pane gets the bare message, while logcat and the dialog get the "ERROR: " prefix.
        fragment.outputPane.setText(fragment.outputPane.getText() + message + "\n");
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage("ERROR: " + message);
        // With a null listener the OK button only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    public void purchaseTest(View view) {
        // A fixed payload string is passed through to executePurchase with the test product ID.
        String payload = "app payload";
        API.executePurchase(TEST_ID, payload);
    }

    public void queryTest(View view) {
        API.queryInventory();
    }

    public void consumeTest(View view) {
        log("Consuming purchase...");
        API.consumePurchase(TEST_ID);
    }

    public static class PlaceholderFragment extends Fragment {

        public ActivityCallback activityCallback;
        public TextView         outputPane;

        public PlaceholderFragment() {
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Throws ClassCastException if the host activity does not implement ActivityCallback.
            activityCallback = (ActivityCallback) activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            outputPane = rootView.findViewById(R.id.textPane);
            // Must come after outputPane is assigned, because fragmentReady logs straight into it.
            activityCallback.fragmentReady();
            return rootView;
        }
    }
}
