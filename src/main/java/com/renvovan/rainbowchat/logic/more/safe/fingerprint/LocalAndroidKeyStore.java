/*
 * Keeps one AES key in the Android keystore under a fixed alias and builds fingerprint
 * CryptoObjects from it. getCryptoObject creates the key on first use, requiring user
 * authentication so the cipher only works after a scan, then sets up an AES/CBC/PKCS7 cipher for
 * encryption or, given the saved IV, for decryption. An InvalidKeyException deletes the key so the
 * next call starts over with a new one.
 */
package com.renvovan.rainbowchat.logic.more.safe.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

@TargetApi(Build.VERSION_CODES.M)
public class LocalAndroidKeyStore {

    private KeyStore mStore;
    /**
     * Every helper shares this single key; their data are told apart only by the IVs they save.
     */
    private String KEY_ALIAS_NAME = "FingerprintKey";


    public LocalAndroidKeyStore() {
        try {
            // load(null) must run before the AndroidKeyStore can be queried; failures are only
            // printed.
            this.mStore = KeyStore.getInstance("AndroidKeyStore");
            this.mStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除密钥
     */
    public void clearKeyEntry(){
        try {
            mStore.deleteEntry(KEY_ALIAS_NAME);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 生成新的密钥
     */
    private void generateKey(String googleName) {
        try {
            // Creates the key only if the alias is missing, so repeated calls reuse it; it can
            // encrypt and decrypt but needs user authentication for each use.
            if (!mStore.isKeyEntry(googleName)){
                KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(googleName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
                builder.setUserAuthenticationRequired(true);
                builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
                builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
                kg.init(builder.build());
                kg.generateKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 生成cryptoobject
     * @throws KeyStoreException
     * @throws InvalidKeyException
     */
    public FingerprintManager.CryptoObject getCryptoObject(int purpose, byte[] iv) throws KeyStoreException, InvalidKeyException {
        try {
            String keyAliasName = KEY_ALIAS_NAME;
            generateKey(keyAliasName);
            // AndroidKeyStore keys take no password, hence null; a missing key, as when generation
            // failed, gives null and leaves the helper without a cipher.
            SecretKey key = (SecretKey) mStore.getKey(keyAliasName, null);
            if(key == null){
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Encryption leaves the IV to the keystore, which picks a random one; decryption must
            // be given the IV saved from that encryption.
            if(purpose == Cipher.ENCRYPT_MODE){
                cipher.init(purpose, key);
            }else {
                cipher.init(purpose, key, new IvParameterSpec(iv));
            }
            return new FingerprintManager.CryptoObject(cipher);
        } catch (InvalidKeyException e){
            clearKeyEntry();
            throw e;
        } catch (Exception e){
            e.printStackTrace();
            return  null;
        }
    }

}
