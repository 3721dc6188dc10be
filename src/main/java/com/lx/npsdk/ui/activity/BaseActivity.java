/*
 * Base activity whose creation fetches the P2PController instance and calls its initNet with the
 * application context and the launching intent. Subclasses that call super.onCreate have that
 * set-up done before their own code runs. onDestroy only delegates to the superclass.
 */
package com.lx.npsdk.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lx.npsdk.vc.core.P2PController;

public class BaseActivity extends Activity {
    public static String TAG = BaseActivity.class.getSimpleName();

    //控制类
    protected P2PController p2pController = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化
        p2pController = P2PController.getInstance();

        p2pController.initNet(getApplicationContext(),super.getIntent());
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
}
