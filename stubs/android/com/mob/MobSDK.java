// Stand-in for MobTech's MobSDK (com.mob.MobSDK), which no package registry serves.
// Only the member the app calls: init(Context). There is no vendor service behind it: it does nothing.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context) {
        // nothing to initialise: the push stand-in delivers no messages
    }
}
