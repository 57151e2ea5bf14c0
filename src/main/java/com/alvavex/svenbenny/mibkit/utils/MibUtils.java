package com.alvavex.svenbenny.mibkit.utils;

import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public final class MibUtils {
    /**
     * An encrypted issue file: these four bytes, a 16-byte IV, then the file encrypted with
     * AES/CBC/PKCS5Padding under the key.
     */
    static final byte[] MAGIC = "MIBX".getBytes(StandardCharsets.US_ASCII);

    private MibUtils() {
    }

    /**
     * The key: the first 128 bits of SHA-256(keyBase + keySalt), in hex; null when the
     * issue has no keyBase, so its files are plain.
     */
    public static String buildKey(String keyBase, String keySalt) {
        if (keyBase == null || keyBase.isEmpty()) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((keyBase + (keySalt == null ? "" : keySalt)).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                key.append(String.format("%02x", hash[i]));
            }
            return key.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The path to read an issue file from: the file itself when it is plain or there is no key,
     * else a decrypted copy in the temporary folder. An unreadable file is returned as it is.
     */
    public static String getDecryptedPath(String path, String key) {
        File file = new File(path);
        if (key == null || !file.isFile()) {
            return path;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] header = new byte[MAGIC.length + 16];
            if (in.read(header) != header.length || !Arrays.equals(Arrays.copyOf(header, MAGIC.length), MAGIC)) {
                return path;
            }
            byte[] keyBytes = new byte[16];
            for (int i = 0; i < 16; i++) {
                keyBytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(header, MAGIC.length, header.length)));
            File plain = new File(System.getProperty("java.io.tmpdir"),
                    "mib-" + Integer.toHexString(path.hashCode()) + "-" + file.getName());
            try (InputStream decrypted = new CipherInputStream(in, cipher);
                 OutputStream out = new FileOutputStream(plain)) {
                IOUtils.copy(decrypted, out);
            }
            return plain.getAbsolutePath();
        } catch (IOException | GeneralSecurityException e) {
            Logger.e("MibUtils", "Unable to decrypt " + path + ": " + e);
            return path;
        }
    }

    /**
     * The hot zone of a tap on a page shown across the screen's width: 0x1 (previous) in the left
     * strip, 0x4 (next) in the right strip, 0x2 (top) in the top strip, 0 elsewhere and below the
     * page. The strips are zoneOffset page units wide.
     */
    public static int getHotZone(MotionEvent event, DisplayMetrics metrics, int pageWidth, int pageHeight, int zoneOffset) {
        float scale = (float) metrics.widthPixels / pageWidth;
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        if (y > pageHeight) {
            return 0;
        } else if (x < zoneOffset) {
            return 0x1;
        } else if (x > pageWidth - zoneOffset) {
            return 0x4;
        } else if (y < zoneOffset) {
            return 0x2;
        }
        return 0;
    }
}
