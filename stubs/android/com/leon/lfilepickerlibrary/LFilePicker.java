// Stand-in for the LFilePicker library's builder (com.leon.lfilepickerlibrary.LFilePicker, leonHua/LFilePicker),
// which no package registry serves. Only the builder methods the app calls (SendFileHelper):
// start() opens LFilePickerActivity on the given folder for result; the chosen file comes back in
// the result extra "paths" (ArrayList<String>). Only single choice is supported (the app asks
// for withMutilyMode(false)).
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker {

    private Activity activity;
    private int requestCode;
    private boolean mutilyMode;
    private String startPath;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withMutilyMode(boolean mutilyMode) {
        this.mutilyMode = mutilyMode;
        return this;
    }

    /** Folder the picker opens on. */
    public LFilePicker withMyDefualtDir(String path) {
        this.startPath = path;
        return this;
    }

    public void start() {
        if (activity == null)
            throw new IllegalStateException("withActivity(...) was not called");
        if (mutilyMode)
            throw new UnsupportedOperationException("multiple choice is not supported by this stand-in");
        Intent intent = new Intent(activity, LFilePickerActivity.class);
        intent.putExtra(LFilePickerActivity.EXTRA_START_PATH, startPath);
        activity.startActivityForResult(intent, requestCode);
    }
}
