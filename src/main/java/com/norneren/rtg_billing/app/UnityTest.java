/*
 * Sends a fixed test string to a Unity object's JavaMessage function; main does nothing.
 */
package com.norneren.rtg_billing.app;

import com.unity3d.player.UnityPlayer;

public class UnityTest {

    public static void main(String[] args) {

    }

    public void test() {
        UnityPlayer.UnitySendMessage("RTGBillingObject", "JavaMessage", "response");
    }
}
