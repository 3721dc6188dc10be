package com.renvovan.rainbowchat.logic.sns_group;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;

/**
 * Confirm callback for GroupInfoActivity's "my nickname in this group" dialog. It dismisses the
 * dialog and runs a BaseDataEditAsyncTask that updates the nickname.
 */
class MyNicknameConfirmCallback implements MaterialDialog.SingleButtonCallback {
    /**
     * Held only to build and feed the task on click. The group data is read from the activity when
     * the button is pressed, not when this callback is created.
     */
    final GroupInfoActivity groupInfoActivity;
    final UserElementEntity localUserInfo;

    MyNicknameConfirmCallback(GroupInfoActivity groupInfoActivity, UserElementEntity localUserInfo) {
        this.groupInfoActivity = groupInfoActivity;
        this.localUserInfo = localUserInfo;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();

        // BaseDataEditAsyncTask is an inner class, so it has to be created through the activity
        // instance.
        GroupInfoActivity.BaseDataEditAsyncTask task = groupInfoActivity.new BaseDataEditAsyncTask();
        // Arguments in order: the action, the local uid, the current in-group nickname as
        // GroupsProvider resolves it, and the group id. The task reads them back by position.
        task.execute(GroupInfoActivity.BaseDataEditAsyncTask.ACTION_UPDATE_MY_NICKNAME,
            localUserInfo.getUser_uid(), GroupsProvider.getMyNickNameInGroup(groupInfoActivity, groupInfoActivity.groupInfoForInit.getNickname_ingroup()),
                groupInfoActivity.groupInfoForInit.getG_id());
    }
}
