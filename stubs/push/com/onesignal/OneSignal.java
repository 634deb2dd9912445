/*
 * The Builder methods ignore their arguments and init does nothing, unlike OneSignal's real
 * registration.
 */
package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the OneSignal push service's client, which no registry here serves: it holds only
 * what MainActivity calls, lets the app start and does nothing more (no network).
 */
public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
        }
    }
}
