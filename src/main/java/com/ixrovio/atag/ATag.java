/*
 * Wraps the native Argonath library for tagging, verifying and signing files, and manages the
 * database key that those native calls need. initialize must run first. Once per instance, it
 * gives the native layer a device id, a CA bundle path and an APK integrity token. On any call
 * where dbKey is still null, it gets a key: it stores a new one on first run or recovers the
 * stored one on later runs. Key-taking methods return -1 or null until dbKey and appDir are set,
 * pass native code a copy of dbKey and zero that copy afterwards. Public key and rpId hash results
 * are cached.
 */
package com.ixrovio.atag;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

import app.camera.analysis.AtagUtils;

public class ATag {

    // region Native Methods

    private native byte[] nativeGenerateDBKey();

    private native boolean nativeSetAppDir(String appDir);

    private native int nativeRemoveAllTags(String filePath);

    private native int nativeFileProcess(
            String filePath, String appDir, byte[] dbKey,
            int option, float[] first, float[] second,
            float[] third, float[] fourth, float value);

    private native int nativeInitializeService(
            String appDir, byte[] dbKey, int option,
            float[] first, float[] second, float[] third,
            float[] fourth, float value
    );

    private native byte[] nativeExtractTag(String filePath);

    private native boolean nativeIsTagged(String filePath);

    private native int nativeVerify(byte[] imageBytes, byte[] keyBytes, String appDir, byte[] dbKey);

    private native byte[] nativeSignDataByRpIdHash(byte[] rpIdHash, byte[] data, String appDir, byte[] dbKey);

    private native boolean nativeVerifyMySignature(String message, byte[] publicKey);

    private native byte[] nativeGetMyPublicKey(String appDir, byte[] dbKey);

    private native byte[] nativeGetMyRpIdHash(String appDir, byte[] dbKey);

    private native void nativeSetCaPath(String caPath);

    private native void nativeSetDeviceId(String androidId);

    private native void nativeSetIntegrityToken(String token);

    // endregion

    // region Static Members

    static {
        // Runs once when the class is initialised. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and no native method here can be used.
        System.loadLibrary("Argonath");
    }

    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Produces two lowercase hex characters per byte, high nibble first, so a 32-byte SHA-256
     * digest becomes 64 characters. An empty array gives an empty result.
     */
    public static char[] toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // The mask is needed because Java bytes are signed: (byte) 0xA5 is -91, and shifting
            // that would give an out-of-range index. With the mask v is 165, giving 'a' (165 >>> 4
            // = 10) and then '5' (165 & 0x0F = 5).
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return hex;
    }

    /**
     * Computes SHA-256 over the installed APK file and returns it as lowercase hex.
     */
    public static char[] hashApk(Context context) throws IOException, NoSuchAlgorithmException {
        // Hashes the APK at sourceDir in 8 KB chunks, so the whole file is never held in memory.
        String apkPath = context.getApplicationInfo().sourceDir;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        byte[] buffer = new byte[8192];
        try (FileInputStream fis = new FileInputStream(apkPath)) {
            int len;
            while ((len = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            // The read buffer and, below, the raw digest are zeroed in finally blocks, so they are
            // wiped even when reading or hex conversion throws.
            Arrays.fill(buffer, (byte) 0);
        }

        byte[] hash = digest.digest();
        try {
            return toHex(hash);
        } finally {
            Arrays.fill(hash, (byte) 0);
        }
    }

    /**
     * Computes SHA-256 over the first APK signing certificate and returns it as lowercase hex.
     */
    public static char[] hashSigningCert(Context context) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // Only the first signer returned by getApkContentsSigners is hashed.
        // GET_SIGNING_CERTIFICATES and signingInfo need API 28 or later.
        byte[] certBytes = info.signingInfo.getApkContentsSigners()[0].toByteArray();

        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(certBytes);
            hash = digest.digest();
            return toHex(hash);
        } finally {
            Arrays.fill(certBytes, (byte) 0);
            // hash stays null if getInstance throws, which is why it is checked before zeroing.
            if (hash != null) Arrays.fill(hash, (byte) 0);
        }
    }

    // endregion

    // region Instance Members

    public Context context;
    /**
     * Guards only the one-time part of initialize. Loading dbKey is not covered by this flag and
     * is retried on each call while dbKey is null.
     */
    public boolean initialized = false;
    /**
     * Filled lazily by getPublicKey and only with a non-null native result. The same array is
     * handed to every caller, so a caller that modifies it changes the cache.
     */
    public volatile byte[] cachedPublicKey;
    public volatile byte[] cachedRpIdHash;
    /**
     * Plain key bytes recovered in initialize. They stay null if key setup failed, and the
     * key-taking methods then return -1 or null without calling native code.
     */
    public byte[] dbKey;
    /**
     * Set by initialize to the app's files directory; setAppDir can overwrite it.
     */
    public String appDir;

    // endregion

    // region Methods

    /**
     * Builds APK integrity token as "HEX(apkHash)+HEX(certHash)".
     * Returns a char[] so the caller can zero it in a finally block.
     * Returns null if context is unavailable or hashing fails.
     */
    public final char[] buildIntegrityToken() {
        // context is assigned only inside initialize, so this returns null before that.
        if (context == null) return null;

        char[] hexApk = null;
        char[] hexCert = null;
        try {
            hexApk = hashApk(context);
            hexCert = hashSigningCert(context);
            // With two SHA-256 hex strings the token is 128 characters, with the APK hash first.
            char[] token = new char[hexApk.length + hexCert.length];
            System.arraycopy(hexApk, 0, token, 0, hexApk.length);
            System.arraycopy(hexCert, 0, token, hexApk.length, hexCert.length);
            return token;
        } catch (Exception ignored) {
            // Any failure, such as a missing package or signer, collapses to null, while the
            // partial hex arrays are still zeroed in finally.
            return null;
        } finally {
            if (hexApk != null) Arrays.fill(hexApk, '\0');
            if (hexCert != null) Arrays.fill(hexCert, '\0');
        }
    }

    public final void initialize(Context context) {
        // Only the first call on an instance runs this block, so a later call with another context
        // changes neither appDir nor context.
        if (!initialized) {
            nativeSetDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            appDir = context.getFilesDir().getAbsolutePath();
            // This must be set before sendIntegrityToken runs below, because buildIntegrityToken
            // reads this field and returns null while it is null.
            this.context = context.getApplicationContext();

            // Copy the CA bundle from assets into internal storage and hand its path to the native layer.
            try {
                File caFile = new File(this.context.getFilesDir(), "le_roots.pem");
                // The asset overwrites any existing copy. If opening or copying fails, the
                // exception is swallowed and nativeSetCaPath is never called.
                try (InputStream is = this.context.getAssets().open("le_roots.pem");
                     FileOutputStream fos = new FileOutputStream(caFile)) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                }
                nativeSetCaPath(caFile.getAbsolutePath());
            } catch (Exception ignored) {
            }

            // Pass the APK integrity token to the native layer.
            sendIntegrityToken();

            // Set even if the CA copy or the integrity token step failed, so neither step is
            // retried by later calls.
            initialized = true;
        }
        if (dbKey == null) {
            // The native candidate key is persisted only when the chosen branch has no stored key
            // yet. Otherwise it is just zeroed at the end and the stored key is decrypted instead.
            // A null candidate leaves dbKey null.
            byte[] rawKey = nativeGenerateDBKey();
            if (rawKey != null) {
                // Probe whether the Android keystore is backed by secure hardware.
                boolean keystoreAvailable = false;
                try {
                    // A throwaway AES-GCM key is generated and its KeyInfo read to learn whether
                    // keys land in secure hardware. The probe entry is deleted afterwards, and any
                    // error counts as unavailable.
                    KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("atag_probe_key",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256).build();
                    kg.init(spec);
                    SecretKey probeKey = kg.generateKey();
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(probeKey.getAlgorithm(), "AndroidKeyStore");
                    KeyInfo keyInfo = (KeyInfo) skf.getKeySpec(probeKey, KeyInfo.class);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        int secLevel = keyInfo.getSecurityLevel();
                        // From API 31 the TRUSTED_ENVIRONMENT level and any higher level pass, and
                        // -1 is also accepted; older releases fall back to isInsideSecureHardware.
                        if (secLevel >= KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || secLevel == -1) {
                            keystoreAvailable = true;
                        }
                    } else {
                        keystoreAvailable = keyInfo.isInsideSecureHardware();
                    }
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    ks.load(null);
                    ks.deleteEntry("atag_probe_key");
                } catch (Exception ignored) {
                    keystoreAvailable = false;
                }

                try {
                    byte[] flatDek;
                    // The probe runs on every load, and each branch reads only its own files. A
                    // key file that either branch already wrote keeps that branch, so a changed
                    // probe result does not make this load use or create the other branch's key.
                    if (new File(appDir, "ATAG.bin").exists()
                            || (keystoreAvailable && !context.getDatabasePath("atag_meta.db").exists())) {
                        // In the keystore branch, ATAG.bin is read back as a 12-byte IV followed
                        // by AES-GCM ciphertext with a 128-bit tag, decrypted with the keystore
                        // entry atag_db_kek.
                        File dbFile = new File(appDir, "ATAG.bin");
                        if (!dbFile.exists()) {
                            AtagUtils.ensureKeystoreKey();
                            byte[] wrapped = AtagUtils.wrapWithKeystoreKey(rawKey);
                            AtagUtils.writeBytes(dbFile, wrapped);
                            Arrays.fill(wrapped, (byte) 0);
                            // dbKey gets its own copy because rawKey is zeroed once this method
                            // finishes.
                            flatDek = Arrays.copyOf(rawKey, rawKey.length);
                        } else {
                            byte[] stored = AtagUtils.readFileBytes(dbFile);
                            // A file of 12 bytes or fewer has no ciphertext after the IV, so it
                            // yields a null key. A wrong key or an altered file makes doFinal
                            // throw, and the outer catch turns that into a null dbKey.
                            if (stored != null && stored.length > 12) {
                                byte[] iv = Arrays.copyOfRange(stored, 0, 12);
                                byte[] ct = Arrays.copyOfRange(stored, 12, stored.length);
                                Arrays.fill(stored, (byte) 0);
                                try {
                                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                                    ks.load(null);
                                    SecretKey kek = (SecretKey) ks.getKey("atag_db_kek", null);
                                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                                    c.init(Cipher.DECRYPT_MODE, kek, new GCMParameterSpec(128, iv));
                                    flatDek = c.doFinal(ct);
                                } finally {
                                    Arrays.fill(iv, (byte) 0);
                                    Arrays.fill(ct, (byte) 0);
                                }
                            } else {
                                flatDek = null;
                            }
                        }
                    } else {
                        // In the fallback branch the layered output is split across two files: the
                        // first 32 bytes go to atag_meta.db and the rest to core/cfg. They are
                        // rejoined in that same order for decryption.
                        File dbFile = context.getDatabasePath("atag_meta.db");
                        File cfgDir = context.getDir("core", Context.MODE_PRIVATE);
                        File cfgFile = new File(cfgDir, "cfg");
                        // If either file is missing, both are rewritten from the new rawKey,
                        // replacing whichever one was still present.
                        if (!dbFile.exists() || !cfgFile.exists()) {
                            // Create the database directory if it doesn't exist yet.
                            File parentDir = dbFile.getParentFile();
                            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                                // A database directory that cannot be created leaves dbKey null,
                                // so a later initialize call tries again.
                                flatDek = null;
                            } else {
                                byte[] layers = AtagUtils.encryptLayers(rawKey);
                                byte[] l0 = Arrays.copyOfRange(layers, 0, 32);
                                byte[] l1 = Arrays.copyOfRange(layers, 32, layers.length);
                                Arrays.fill(layers, (byte) 0);
                                try {
                                    AtagUtils.writeBytes(dbFile, l0);
                                    AtagUtils.writeBytes(cfgFile, l1);
                                } finally {
                                    Arrays.fill(l0, (byte) 0);
                                    Arrays.fill(l1, (byte) 0);
                                }
                                flatDek = Arrays.copyOf(rawKey, rawKey.length);
                            }
                        } else {
                            byte[] l0 = AtagUtils.readFileBytes(dbFile);
                            byte[] l1 = AtagUtils.readFileBytes(cfgFile);
                            if (l0 != null && l1 != null) {
                                byte[] combined = new byte[l0.length + l1.length];
                                System.arraycopy(l0, 0, combined, 0, l0.length);
                                System.arraycopy(l1, 0, combined, l0.length, l1.length);
                                Arrays.fill(l0, (byte) 0);
                                Arrays.fill(l1, (byte) 0);
                                try {
                                    flatDek = AtagUtils.decryptLayers(combined);
                                } finally {
                                    Arrays.fill(combined, (byte) 0);
                                }
                            } else {
                                flatDek = null;
                            }
                        }
                    }
                    dbKey = flatDek;
                } catch (Exception e) {
                    // An exception in either branch leaves dbKey null, so the key-taking methods
                    // keep returning -1 or null.
                    dbKey = null;
                }
                // rawKey is wiped whichever branch ran; dbKey holds either a separate copy or the
                // decrypted key.
                Arrays.fill(rawKey, (byte) 0);
            }
        }
    }

    /**
     * Computes the APK integrity token and hands it to the native layer; failures are ignored.
     */
    public final void sendIntegrityToken() {
        char[] token = buildIntegrityToken();
        if (token == null) return;

        try {
            nativeSetIntegrityToken(new String(token));
        } catch (Exception ignored) {
        } finally {
            Arrays.fill(token, '\0');
        }
    }

    /**
     * Changes the directory that every key-taking native call receives. appDir is updated even
     * when the native call returns false.
     */
    public final boolean setAppDir(String appDir) {
        this.appDir = appDir;
        return nativeSetAppDir(appDir);
    }

    /**
     * Passes straight to native code with no dbKey or appDir check, as extractTag and isTagged
     * also do.
     */
    public final int removeAllTags(String filePath) {
        return nativeRemoveAllTags(filePath);
    }

    public final int fileProcess(String filePath, int option,
                                 float[] first, float[] second,
                                 float[] third, float[] fourth, float value) {
        // -1 here means the key or directory is missing and native code never ran; any other value
        // comes from the native layer.
        if (dbKey == null || appDir == null) return -1;
        // The native call receives a copy, so the zeroing in finally leaves dbKey intact for later
        // calls.
        byte[] keyCopy = Arrays.copyOf(dbKey, dbKey.length);
        try {
            return nativeFileProcess(filePath, appDir, keyCopy, option, first, second, third, fourth, value);
        } finally {
            Arrays.fill(keyCopy, (byte) 0);
        }
    }

    /**
     * Uses the same copy-and-wipe pattern as fileProcess, with no file path.
     */
    public final int initializeService(int option, float[] first, float[] second, float[] third, float[] fourth, float value) {
        if (dbKey == null || appDir == null) return -1;
        byte[] keyCopy = Arrays.copyOf(dbKey, dbKey.length);
        try {
            return nativeInitializeService(appDir, keyCopy, option, first, second, third, fourth, value);
        } finally {
            Arrays.fill(keyCopy, (byte) 0);
        }
    }

    public final byte[] extractTag(String filePath) {
        return nativeExtractTag(filePath);
    }

    public final boolean isTagged(String filePath) {
        return nativeIsTagged(filePath);
    }

    public final int verify(byte[] imageBytes, byte[] keyBytes) {
        if (dbKey == null || appDir == null) return -1;
        byte[] keyCopy = Arrays.copyOf(dbKey, dbKey.length);
        try {
            return nativeVerify(imageBytes, keyBytes, appDir, keyCopy);
        } finally {
            Arrays.fill(keyCopy, (byte) 0);
        }
    }

    /**
     * data is zeroed after the native call, whether it returns or throws, so callers must not
     * reuse that array. The early null return leaves data untouched.
     */
    public final byte[] signDataByRpIdHash(byte[] rpIdHash, byte[] data) {
        if (dbKey == null || appDir == null) return null;
        byte[] keyCopy = Arrays.copyOf(dbKey, dbKey.length);
        try {
            return nativeSignDataByRpIdHash(rpIdHash, data, appDir, keyCopy);
        } finally {
            Arrays.fill(keyCopy, (byte) 0);
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * The public key comes from getPublicKey, so this returns false before key setup succeeds
     * (unless a key is already cached) and for a null message.
     */
    public final boolean verifyMySignature(String message) {
        byte[] pubKey = getPublicKey();
        if (pubKey != null && message != null) {
            return nativeVerifyMySignature(message, pubKey);
        } else {
            return false;
        }
    }

    public final byte[] getPublicKey() {
        // A cached key is returned before dbKey is checked. A null native result is not cached, so
        // the next call asks native code again.
        if (cachedPublicKey != null) return cachedPublicKey;
        if (dbKey == null || appDir == null) return null;
        byte[] myKey = Arrays.copyOf(dbKey, dbKey.length);
        try {
            byte[] result = nativeGetMyPublicKey(appDir, myKey);
            if (result != null) cachedPublicKey = result;
            return result;
        } finally {
            Arrays.fill(myKey, (byte) 0);
        }
    }

    public final byte[] getRpIdHash() {
        // Follows the same caching rules as getPublicKey, using its own field.
        if (cachedRpIdHash != null) return cachedRpIdHash;
        if (dbKey == null || appDir == null) return null;
        byte[] myKey = Arrays.copyOf(dbKey, dbKey.length);
        try {
            byte[] result = nativeGetMyRpIdHash(appDir, myKey);
            if (result != null) cachedRpIdHash = result;
            return result;
        } finally {
            Arrays.fill(myKey, (byte) 0);
        }
    }

    // endregion
}
