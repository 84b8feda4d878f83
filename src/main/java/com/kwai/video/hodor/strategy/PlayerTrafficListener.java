/*
 * Callback contract for reporting when players or resource downloads take or give up the network,
 * with a task type, id and description.
 */
package com.kwai.video.hodor.strategy;

public interface PlayerTrafficListener {

    @interface EventType {
        int VOD_PLAYER_REQUIRE_NETWORK = 0;
        int VOD_PLAYER_RELEASE_NETWORK = 1;
        int RESOURCE_DOWNLOAD_REQUIRE_NETWORK = 2;
        int RESOURCE_DOWNLOAD_RELEASE_NETWORK = 3;
    }

    void onEvent(@EventType int event, int taskType, int taskId, String description);

}
