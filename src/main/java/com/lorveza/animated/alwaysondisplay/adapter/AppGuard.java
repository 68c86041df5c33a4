/*
 * Provides integrity checks for the running app. `decrypt` AES-decrypts Base64 text whose plain
 * text is itself Base64, and `decryptOrFail` wraps it so that any failure becomes the text "fail".
 * `verifySignature` hashes the package's signing certificates with SHA and compares the Base64
 * result with a decrypted reference value; as side effects it sets the public `signatureHash` and
 * `label` fields. `isInstalledFromPlayStore` reads the installer package name, and `isDebuggable`
 * reads the debuggable flag. The `key` field must hold a valid AES key before any decryption can
 * succeed.
 */
package com.lorveza.animated.alwaysondisplay.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AppGuard {
    private int paramD = -1;
    private int paramE =  26;
    private int paramF =  2;
    private int paramG =  3;
    private int paramH =  5;
    private int paramI =  5;
    private int paramJ =  3;
    private int paramK =  -1;
    private int paramL =  29;
    private int paramM =  2;
    private int paramN =  4;
    private int paramO =  4;
    private int paramP =  2;
    private int paramQ =  31;
    private int paramR =  30;
    private int paramS =  30;
    private int paramT =  -13;
    private int paramU =  2;
    private int paramV =  23;
    private int paramW =  -5;
    private int paramX =  -31;
    private int paramY =  3;
    private int paramZ =  -84;
    private int paramAA =  -73;
    private int paramAB =  -31;
    private int paramAC =  2;
    private int paramAD =  19;
    private int paramAE =  -29;
    private int paramAF =  -16;
    private int paramAG =  -19;
    private int paramAH =  -4;
    private int paramAI =  1;

    /**
     * Base64 SHA digest of the last signing certificate seen by `verifySignature`; it is reset to
     * empty at the start of each call.
     */
    public String signatureHash;
    /**
     * Concatenation of five `decryptOrFail` results; each part that cannot be decrypted adds the
     * text "fail" instead.
     */
    public String label;
    /**
     * AES key bytes for `decrypt`; AES accepts only 16, 24 or 32 bytes, so other lengths make key
     * setup or cipher init throw.
     */
    public byte[] key = new byte[]{};

    // AES-decrypts a Base64 string whose plain text is itself Base64-encoded
    public String decrypt(String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A bare "AES" transformation lets the provider choose its default mode and padding.
        Cipher c = Cipher.getInstance("AES");
        SecretKeySpec k = new SecretKeySpec(key, "AES");
        c.init(Cipher.DECRYPT_MODE, k);
        // Decodes the outer Base64 layer into ciphertext; `doFinal` decrypts and strips padding,
        // and throws `BadPaddingException` when the key or the data does not match.
        byte[] decryptedWithoutPadding = c.doFinal(Base64.decode(encrypted.getBytes(), Base64.NO_CLOSE));
        String decryptedFirstLayer = new String(decryptedWithoutPadding);
        // The first decrypted layer is Base64 text again, so it is decoded once more to get the
        // final bytes.
        byte[] decryptedFirstLayerDecoded = Base64.decode(decryptedFirstLayer, Base64.NO_CLOSE);
        String decrypted = new String(decryptedFirstLayerDecoded);

        return decrypted;
    }

    public boolean verifySignature(Context context) {
        // Lets this thread do disk and network work without StrictMode violations; the policy
        // stays in force on this thread after the method returns.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.signatureHash = "";
        // Each part is decrypted on its own, so one bad part does not stop the others.
        this.label =decryptOrFail("")
                +decryptOrFail("")
                +decryptOrFail("")
                +decryptOrFail("")
                +decryptOrFail("");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Each pass overwrites `signatureHash`, so with several certificates only the last
            // one's hash is compared.
            for (android.content.pm.Signature signature : info.signatures) {
                signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // A SHA digest is 20 bytes, which gives 28 Base64 characters; `NO_CLOSE` does not
                // stop the encoder from wrapping, so a trailing newline follows.
                this.signatureHash = Base64.encodeToString(md.digest(), Base64.NO_CLOSE);
            }
            // Removes spaces and the trailing newline, so the 28 characters can match the
            // reference string exactly.
            this.signatureHash =this.signatureHash.replace(" ", "").trim();

            // If the reference cannot be decrypted, `decrypt` throws and the catch below returns
            // false.
            return this.signatureHash.equals(decrypt(""));
        } catch (Exception e) {
            Log.d("com.example.studio", e.toString());
            // The check fails when it cannot be carried out
            return false;
        }
    }

    /**
     * Returns the sentinel "fail" on any exception and drops the error; a caller cannot tell this
     * apart from a plain text that really is "fail".
     */
    public String decryptOrFail(String toDecrypt)  {
        String decyptedValue = "fail";
        try {
            decyptedValue = decrypt(toDecrypt);
        } catch (Exception e) {
        }
        return decyptedValue;
    }

    public boolean isInstalledFromPlayStore(Context context) {
        boolean bRet = false;
        // The installer name is null when the system records no installer, for example after a
        // sideload, so the null check comes first.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installer != null && installer.startsWith("com.android.vending")) {
            bRet = true;
        }
        return bRet;
    }

    public boolean isDebuggable(Context context)
    {
        // Tests the `FLAG_DEBUGGABLE` bit, which is set when the app is built with
        // `android:debuggable`.
        return ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }
}
