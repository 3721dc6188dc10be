package com.renvovan.rainbowchat.logic.sns_group;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;

/**
 * Confirm callback for a GroupInfoActivity dialog. It dismisses the dialog and runs a
 * BaseDataEditAsyncTask with action code 4.
 */
class GroupInfoActivityClosure7 implements MaterialDialog.SingleButtonCallback {
    final GroupInfoActivity groupInfoActivity;
    final UserElementEntity localUserInfo;

    GroupInfoActivityClosure7(GroupInfoActivity groupInfoActivity, UserElementEntity localUserInfo) {
        this.groupInfoActivity = groupInfoActivity;
        this.localUserInfo = localUserInfo;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();

        GroupInfoActivity.BaseDataEditAsyncTask task = groupInfoActivity.new BaseDataEditAsyncTask();
        // Arguments in order: action 4, the local uid, the current in-group nickname as
        // GroupsProvider resolves it, and the group id. The task reads them back by position.
        task.execute(4,
            localUserInfo.getUser_uid(), GroupsProvider.getMyNickNameInGroup(groupInfoActivity, groupInfoActivity.groupInfoForInit.getNickname_ingroup()),
                groupInfoActivity.groupInfoForInit.getG_id());
    }
}
