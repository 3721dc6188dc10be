/*
 * Callback whose single method receives a GroupEntity describing group privacy state.
 */
package com.renvovan.rainbowchat.utils;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

public interface GroupPrivacyCallback {
    void groupPrivacyState(GroupEntity entity);
}
