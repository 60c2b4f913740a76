package com.mixpanel.android.mpmetrics

import android.content.Context
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

/** A Mixpanel instance that keeps what is tracked on it instead of sending it */
class RecordingMixpanel(context: Context) : MixpanelAPI(
    context,
    CompletableFuture.completedFuture(context.getSharedPreferences("recording-mixpanel", Context.MODE_PRIVATE)),
    "recording-token",
    false,
    null,
    false
) {
    val tracked = mutableListOf<Pair<String, JSONObject>>()

    override fun track(eventName: String, properties: JSONObject?) {
        tracked.add(eventName to (properties ?: JSONObject()))
    }
}
