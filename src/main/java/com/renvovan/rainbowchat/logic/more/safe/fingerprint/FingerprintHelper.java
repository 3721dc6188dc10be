/*
 * Wraps the platform fingerprint API so a caller can protect a string with a hardware-backed AES
 * key that only unlocks after a successful fingerprint scan. A caller sets a callback, then calls
 * setEncrypt or setDecrypt, which record the string and mode and ask LocalAndroidKeyStore for a
 * cipher, then calls authenticate. The system calls back into this object, and
 * onAuthenticationSucceeded runs the unlocked cipher and reports through
 * SimpleAuthenticationCallback. The IV from each encryption is saved through LocalSharedPreference
 * under an MD5 hash of the constructor's key and is read back to build the decrypt cipher.
 */
package com.renvovan.rainbowchat.logic.more.safe.fingerprint;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Result hooks for the caller: success carries the Base64 ciphertext after encryption or the
     * plaintext after decryption, and onFingerprintChange means the keystore rejected the key or
     * decryption failed.
     */
    public interface SimpleAuthenticationCallback{
        void onAuthenticationSucceeded(String result);
        void onAuthenticationFail();
        void onAuthenticationError(int code,CharSequence msg);
        void onFingerprintChange();
    }

    private FingerprintManager mManager;

    private CancellationSignal mCancellationSignal;
    private LocalSharedPreference mLocalSharedPreference;
    private LocalAndroidKeyStore mLocalAndroidKeyStore;

    private FingerprintManager.CryptoObject mCryptoObject = null;

    private SimpleAuthenticationCallback mCallBack;

    /**
     * Cipher mode of the pending operation, set by setEncrypt or setDecrypt; -1 means none, which
     * makes a success report null.
     */
    private int purpose = -1;

    /**
     * Plaintext to encrypt, or URL-safe Base64 ciphertext to decrypt.
     */
    private String data = null;

    /**
     * Uppercase MD5 hex of the constructor argument, used only as the prefix of the saved IV's
     * preference name.
     */
    private String key = null;

    public static final String KEY = "KEY";


    public FingerprintHelper(Context context, String key){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mManager = context.getSystemService(FingerprintManager.class);
        }
        mLocalSharedPreference = new LocalSharedPreference(context);
        if(mLocalAndroidKeyStore == null){
            mLocalAndroidKeyStore = new LocalAndroidKeyStore();
        }
        try {
            // If hashing throws, key stays null and the failure is only printed.
            this.key = MD5.getMD5Str(key);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 是否可以验证
     */
    public boolean isCanAuthFingerprint(){
        return isHardwareDetected() && hasEnrolledFingerprints();
    }

    /**
     * 判断是否支持指纹识别
     */
    public boolean isHardwareDetected(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if(mManager!=null && mManager.isHardwareDetected()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 判断是否录入了指纹
     */
    public boolean hasEnrolledFingerprints(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if(mManager != null && mManager.hasEnrolledFingerprints()){
            return true;
        }else {
            return  false;
        }
    }

    /**
     * 指纹识别回调
     */
    public void setmCallBack(SimpleAuthenticationCallback callback){
        this.mCallBack = callback;
    }

    /**
     * 解密
     */
    public void setDecrypt(String res){
        try {
            // The data and mode are recorded even when no cipher can be built, so a later success
            // still reports something.
            this.data = res;
            this.purpose = Cipher.DECRYPT_MODE;
            // getIVData returns an empty string when nothing was saved, and in that case no
            // decrypt cipher is built here.
            String iv = mLocalSharedPreference.getIVData(key);
            if(iv!=null && iv.length()>0){
                this.mCryptoObject = mLocalAndroidKeyStore.getCryptoObject(Cipher.DECRYPT_MODE, Base64.decode(iv,Base64.URL_SAFE));
            }
        }catch (KeyPermanentlyInvalidatedException e){
            // getCryptoObject deletes an invalidated key before rethrowing; the callback is used
            // here, so setmCallBack must come first.
            mCallBack.onFingerprintChange();
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 加密
     */
    public void setEncrypt(String res){
        try {
            this.data = res;
            this.purpose = Cipher.ENCRYPT_MODE;
            // A null IV lets the keystore pick a fresh random IV, which onAuthenticationSucceeded
            // reads back with getIV and saves.
            this.mCryptoObject = mLocalAndroidKeyStore.getCryptoObject(Cipher.ENCRYPT_MODE, null);
        } catch (KeyPermanentlyInvalidatedException e){
            mCallBack.onFingerprintChange();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when getCryptoObject throws, which for an invalidated key also deletes it; a
     * null result counts as unchanged. On success mCryptoObject is replaced with a new encrypt
     * cipher.
     */
    public boolean isChanged(String pawd){
        if(mLocalAndroidKeyStore == null){
            mLocalAndroidKeyStore = new LocalAndroidKeyStore();
        }
        try {
            this.mCryptoObject = mLocalAndroidKeyStore.getCryptoObject(Cipher.ENCRYPT_MODE, null);
            return false;
        } catch (KeyPermanentlyInvalidatedException e){
            e.printStackTrace();
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return true;
        }
    }

    /**
     * 开始指纹识别
     */
    public boolean authenticate(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        try {
            // A fresh CancellationSignal per scan lets stopAuthenticate cancel it, and the null
            // handler delivers callbacks on the main thread. True only means the scan started; a
            // null manager throws and gives false.
            mCancellationSignal = new CancellationSignal();
            mManager.authenticate(mCryptoObject,mCancellationSignal,0,this,null);
            return  true;
        }catch (Exception e){
            e.printStackTrace();
            return  false;
        }
    }

    /**
     * 停止指纹识别
     */
    public void stopAuthenticate(){
        // Cancels any scan in progress and clears the callback and all operation state, so late
        // system callbacks are dropped by the null checks below.
        if(mCancellationSignal!=null){
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        mCallBack = null;
        data = null;
        key = null;
        purpose = -1;
    }

    /**
     * 打开系统指纹设置
     * @param context
     */
    public static void openFingerPrintSetting(Context context){
        // Opens the top-level system settings screen, not a fingerprint page; NEW_TASK lets a
        // non-activity context start it, and a missing target is only printed.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        // A null callback means stopAuthenticate ran or none was set, so the result is ignored.
        if(mCallBack == null){
            return;
        }
        FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
        // The cipher comes from the CryptoObject given to authenticate and is now unlocked by the
        // scan; without one there is nothing to run.
        Cipher cipher = cryptoObject != null ? cryptoObject.getCipher() : null;
        switch (purpose){
            case Cipher.DECRYPT_MODE:
                if(cipher != null){
                    try {
                        // Reverses the encrypt branch: URL-safe Base64 decode, then AES-CBC
                        // decrypt with the saved IV, and the bytes become a string in the platform
                        // default charset, matching getBytes below.
                        byte[] bytes = cipher.doFinal(Base64.decode(this.data,Base64.URL_SAFE));
                        String dataStr = new String(bytes);
                        this.mCallBack.onAuthenticationSucceeded(dataStr);
                    } catch (BadPaddingException | IllegalBlockSizeException e){
                        // A padding or block-size failure is reported as a fingerprint change
                        // rather than as an error.
                        this.mCallBack.onFingerprintChange();
                    }
                }else {
                    // Without a cipher the stored data is passed back unchanged.
                    this.mCallBack.onAuthenticationSucceeded(this.data);
                }
                break;
            case Cipher.ENCRYPT_MODE:
                if (cipher != null){
                    try {
                        // Encrypts the default-charset bytes, encodes ciphertext and
                        // keystore-chosen IV as URL-safe Base64 and saves the IV under the hashed
                        // key; only a successful commit reports the ciphertext and breaks out.
                        byte[] bytes = cipher.doFinal(data.getBytes());
                        byte[] ivBytes = cipher.getIV();
                        String datastr = Base64.encodeToString(bytes,Base64.URL_SAFE);
                        String ivStr = Base64.encodeToString(ivBytes,Base64.URL_SAFE);
                        boolean res = mLocalSharedPreference.storeIVData(key, ivStr);
                        if(res){
                            this.mCallBack.onAuthenticationSucceeded(datastr);
                            break;
                        }
                    } catch (BadPaddingException | IllegalBlockSizeException e) {
                        e.printStackTrace();
                    }
                }
                // Reached when there is no cipher, encryption throws or the IV was not saved; the
                // plaintext is reported instead.
                this.mCallBack.onAuthenticationSucceeded(data);
                break;
            default:
                // No mode was set, so null is reported.
                this.mCallBack.onAuthenticationSucceeded(null);
                break;
        }
    }

    // 当验证的指纹与系统内所有的指纹都不匹配的时候
    @Override
    public void onAuthenticationFailed() {
        // Called for each unrecognised finger while the scan keeps going; forwarded only while a
        // callback is set.
        if (this.mCallBack != null)
            this.mCallBack.onAuthenticationFail();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Unrecoverable errors end the scan and are forwarded with the system's code and message
        // when a callback is set.
        if (this.mCallBack != null)
            this.mCallBack.onAuthenticationError(errMsgId,errString);
    }

    /**
     * Counts enrolled fingerprints through getEnrolledFingerprints found by reflection rather than
     * called directly; if reflection fails it returns 1, since at least one is known to be
     * enrolled, and 0 when none are.
     */
    private int getEnrolledFingerprintsSize(){
        if (hasEnrolledFingerprints()){
            try {
                Method method = FingerprintManager.class.getDeclaredMethod("getEnrolledFingerprints");
                List list = (List)method.invoke(mManager);
                return list.size();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return 1;
        }else {
            return 0;
        }
    }



}
