// Stand-in for MobTech's MobPush notification message (com.mob.pushsdk.MobPushNotifyMessage),
// which no package registry serves. The app only prints it; the stand-in never creates one.
package com.mob.pushsdk;

public class MobPushNotifyMessage {
}
