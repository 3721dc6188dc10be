/*
 * Fetches bills off the main thread through HttpRestHelper.findBill and logs the result when it
 * finishes.
 */
package com.renvovan.rainbowchat.logic.more.wallet;

import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 账单记录查询ASYNC任务
 * 余额、银行卡、全部
 */
public class FindBillAsync extends AsyncTask<String,Integer, DataFromServer> {

    @Override
    protected DataFromServer doInBackground(String... strings) {
        // Needs at least two arguments, in the order BillRecordsActivity passes them: the user id,
        // then the tab position as a string.
        return HttpRestHelper.findBill(strings[0],strings[1]);
    }

    @Override
    protected void onPostExecute(DataFromServer dataFromServer) {
        super.onPostExecute(dataFromServer);


        Log.d("FindBillAsync",dataFromServer.getReturnValue().toString());
    }
}
