// Stand-in for Google Play services' push messaging (not served by any registry): the members the
// app calls. register() makes a registration id on the device, with no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // Each call gives a new instance here, unlike Google Play services, where getInstance
        // returns one shared instance.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The intent's message_type extra; a plain message has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) throw new IOException("no sender id");
        return context.getPackageName() + ":" + UUID.randomUUID();
    }
}
