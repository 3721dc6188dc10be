/*
 * Saves and reads the Base64 IV for each hashed key in the "Fingerprint" preferences file, naming
 * each entry by the key plus the suffix "IV". A missing entry reads as an empty string, and
 * storeIVData commits synchronously so its result tells whether the IV was written.
 */
package com.renvovan.rainbowchat.logic.more.safe.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSharedPreference {

    private SharedPreferences preferences;

    private final String IVKeyName = "IV";

    public LocalSharedPreference(Context context) {
        this.preferences = context.getSharedPreferences("Fingerprint", 0);
    }

    public String getIVData(String str){
        return preferences.getString(str+IVKeyName,"");
    }

    public boolean storeIVData(String str,String data){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(str+IVKeyName, data);
        return  editor.commit();
    }

}
