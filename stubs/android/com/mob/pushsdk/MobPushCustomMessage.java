// Stand-in for MobTech's MobPush custom (pass-through) message (com.mob.pushsdk.MobPushCustomMessage),
// which no package registry serves. The app only prints it; the stand-in never creates one.
package com.mob.pushsdk;

public class MobPushCustomMessage {
}
