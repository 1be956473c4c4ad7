/*
 * Stand-in for the KISSmetrics analytics SDK, which no registry serves. It keeps one shared client
 * with its identity and the events it records, and logs each one instead of sending it.
 */
package com.kissmetrics.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class KISSmetricsAPI {
    private static KISSmetricsAPI shared;
    private final String apiKey;
    private final List<String> events = new ArrayList<>();
    private String identity;

    private KISSmetricsAPI(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized KISSmetricsAPI sharedAPI(String apiKey, Context context) {
        if (shared == null) {
            shared = new KISSmetricsAPI(apiKey);
        }
        return shared;
    }

    public void identify(String identity) {
        this.identity = identity;
        Log.i("KISSmetricsAPI", "identify " + identity);
    }

    /**
     * Events are only kept in memory and logged, never sent, unlike the real SDK, which uploads
     * them.
     */
    public void record(String event) {
        events.add(event);
        Log.i("KISSmetricsAPI", "record " + event + " for " + identity + " (" + events.size() + " events, key " + apiKey + ")");
    }
}
