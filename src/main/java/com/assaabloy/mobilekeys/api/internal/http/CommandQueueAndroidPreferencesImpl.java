/*
 * Keeps at most one pending setup command in an app-private Android preferences file, so it
 * outlives the process, and exposes it through the standard Queue interface. offer stores the
 * item's payload, URL and HTTP method as three string entries, peek rebuilds an item from them,
 * and poll returns that item and removes the payload and URL. Only the payload entry decides
 * whether the queue holds an item, and size, isEmpty, iterator and offer all depend on that.
 */
package com.assaabloy.mobilekeys.api.internal.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

public class CommandQueueAndroidPreferencesImpl extends AbstractQueue<SetupCommandQueueItem> implements Queue<SetupCommandQueueItem> {

    static final String PREFERENCES_NAME = "esp";
    static final String PREFERENCES_CS_KEY = "outgoing.command";
    static final String PREFERENCES_URL_KEY = "outgoing.url";
    static final String PREFERENCES_HTTP_METHOD = "outgoing.httpMethod";

    private Context context;

    public CommandQueueAndroidPreferencesImpl(Context context) {
        this.context = context;
    }

    @Override
    public void clear() {
        // Clears every entry in the preferences file, not only the three keys this queue writes.
        sharedPreferences().edit().clear().commit();
    }

    @Override
    public Iterator<SetupCommandQueueItem> iterator() {
        if (isEmpty()) {
            return Collections.<SetupCommandQueueItem>emptyList().iterator();
        }
        // The queue holds at most one item, so the iterator yields either nothing or that single
        // item.
        return Arrays.asList(peek()).iterator();
    }

    @Override
    public boolean offer(SetupCommandQueueItem commandSequence) {
        if (commandSequence == null) {
            throw new IllegalArgumentException("Command sequence can not be null");
        }
        // The capacity is one, so a second offer returns false until the stored item is polled or
        // cleared.
        if (!isEmpty()) {
            return false;
        }
        sharedPreferences().edit()
                .putString(PREFERENCES_CS_KEY, commandSequence.getResponseJson())
                .putString(PREFERENCES_URL_KEY, commandSequence.getCommandUrl())
                .putString(PREFERENCES_HTTP_METHOD, commandSequence.getHttpMethod().toString())
                .commit();
        return true;
    }

    @Override
    public SetupCommandQueueItem peek() {
        String json = sharedPreferences().getString(PREFERENCES_CS_KEY, null);
        String url = sharedPreferences().getString(PREFERENCES_URL_KEY, null);
        String httpMethod = sharedPreferences().getString(PREFERENCES_HTTP_METHOD, null);
        // Only a stored payload marks an item as present; with no payload, peek returns null, as
        // Queue requires for an empty queue.
        if (json != null) {
            return new SetupCommandQueueItem(url, json, HttpClient.HttpMethod.valueOf(httpMethod));
        }
        return null;
    }

    @Override
    public SetupCommandQueueItem poll() {
        SetupCommandQueueItem commandSequence = peek();
        if (commandSequence != null) {
            sharedPreferences().edit()
                    .remove(PREFERENCES_CS_KEY)
                    .remove(PREFERENCES_URL_KEY)
                    .commit();
        }
        return commandSequence;
    }

    @Override
    public int size() {
        String json = sharedPreferences().getString(PREFERENCES_CS_KEY, null);
        return json == null ? 0 : 1;
    }

    /**
     * The preferences are fetched from the context on each call rather than held in a field.
     */
    SharedPreferences sharedPreferences() {
        return this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
