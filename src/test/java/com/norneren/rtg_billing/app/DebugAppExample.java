package com.norneren.rtg_billing.app;

import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.norneren.rtg_billing.app.debug.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the debug app as a device would, with the Play stand-in in Play's place, presses Query, Buy
 * and Consume, and prints the text pane: mvn test -Dtest=DebugAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class DebugAppExample {

    @Test
    public void run() throws Exception {
        PlayBillingStandIn play = BillingAPITest.bindPlayStandIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BillingAPITest.settle();
        TextView pane = activity.findViewById(R.id.textPane);

        ((ViewGroup) pane.getParent()).getChildAt(1).performClick(); // Query
        BillingAPITest.settle();
        activity.findViewById(R.id.buy).performClick();
        BillingAPITest.runPurchaseActivity(activity, play);
        BillingAPITest.settle();
        activity.findViewById(R.id.consume).performClick();
        BillingAPITest.settle();

        System.out.println("--- text pane ---\n" + pane.getText());
    }
}
