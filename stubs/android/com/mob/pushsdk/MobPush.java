// Stand-in for MobTech's MobPush (com.mob.pushsdk.MobPush), which no package registry serves.
// Only the member the app calls: addPushReceiver. It keeps the receivers the app registers;
// there is no push service behind it, so nothing is ever delivered to them.
package com.mob.pushsdk;

import java.util.ArrayList;
import java.util.List;

public class MobPush {

    private static final List<MobPushReceiver> receivers = new ArrayList<>();

    public static synchronized void addPushReceiver(MobPushReceiver receiver) {
        if (receiver != null && !receivers.contains(receiver))
            receivers.add(receiver);
    }

    /** The registered receivers (a copy). */
    public static synchronized List<MobPushReceiver> getPushReceivers() {
        return new ArrayList<>(receivers);
    }
}
