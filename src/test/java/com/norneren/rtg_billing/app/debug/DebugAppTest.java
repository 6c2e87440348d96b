package com.norneren.rtg_billing.app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norneren.rtg_billing.app.BillingAPITest;
import com.norneren.rtg_billing.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class DebugAppTest {

    @Test
    public void queryButtonAddsTheUnityLineToThePane() throws Exception {
        BillingAPITest.bindPlayStandIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the posted setup work before the pane is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView pane = activity.findViewById(R.id.textPane);
        assertTrue(pane.getText().toString().startsWith("startup\n"));

        ((ViewGroup) pane.getParent()).getChildAt(1).performClick(); // Query
        // Polls up to 500 times, 10 ms apart, until the empty inventory shows, because the query
        // answers from a worker thread.
        for (int i = 0; i < 500 && !pane.getText().toString().contains("\"inventory\":[]"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pane.getText().toString(), pane.getText().toString().contains("TO UNITY: {\"success\":true"));
        assertTrue(pane.getText().toString().contains("\"inventory\":[]"));
    }

    @Test
    public void paneStillLogsAfterRotation() {
        BillingAPITest.bindPlayStandIn();
        // recreate tears down and rebuilds the activity as a rotation does; the pane read is the
        // new instance's.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        TextView pane = activity.findViewById(R.id.textPane);
        assertTrue(pane.getText().toString().startsWith("startup\n"));
    }

    @Test
    public void signatureTesterPrintsItsAnswer() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a failure in main does
        // not leave output captured.
        System.setOut(new PrintStream(printed));
        try {
            SignatureTester.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The tester's fixed inputs are expected to fail verification.
        assertEquals("result: false", printed.toString().trim());
    }
}
