// Stand-in for the core module's event, which is not part of this source.
package com.dralatec.events;

public class RewardGivenEvent {
    public final String RewardId;

    public RewardGivenEvent(String rewardId) {
        RewardId = rewardId;
    }
}
