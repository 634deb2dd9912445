/*
 * initialize ignores its arguments and returns at once, unlike the real Pushe client, which
 * registers the device.
 */
package co.ronash.pushe;

import android.content.Context;

/**
 * Stand-in for the Pushe push service's client, which no registry here serves: it lets the app
 * start and does nothing more (no network).
 */
public class Pushe {

    public static void initialize(Context context, boolean showDialog) {
    }
}
