// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging, not served): a push message built
// from the Bundle the push service hands over (keys "gcm.notification.title" and "gcm.notification.body").
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    public static final String KEY_TITLE = "gcm.notification.title";
    public static final String KEY_BODY = "gcm.notification.body";

    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        String title = bundle.getString(KEY_TITLE);
        String body = bundle.getString(KEY_BODY);
        notification = (title == null && body == null) ? null : new Notification(body);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
