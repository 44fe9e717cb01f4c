// Stand-in for Twitter Kit's StatusesService: Twitter can't be reached here, so a status update
// is kept in memory and answered as posted, with a completed Retrofit call.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.mock.Calls;

public class StatusesService {
    private static final List<String> POSTED = new ArrayList<>();

    /** Posts the status; the other parameters of the real call are not used here. */
    public Call<Tweet> update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
                              Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser,
                              String mediaIds) {
        synchronized (POSTED) {
            POSTED.add(status);
            // The Tweet's id is only the count of statuses stored so far (1 for the first);
            // Twitter would assign its own id.
            return Calls.response(new Tweet(POSTED.size(), status));
        }
    }

    /** Test hook, not in the real API: the texts posted so far. */
    public static List<String> postedTexts() {
        synchronized (POSTED) {
            return new ArrayList<>(POSTED);
        }
    }

    /** Test hook, not in the real API: forgets the posted texts. */
    public static void reset() {
        synchronized (POSTED) {
            POSTED.clear();
        }
    }
}
