/*
 * Static helpers that hash text as SHA-256 or HMAC-SHA256 with hex output. Others build the Format
 * lists the adapters show: output formats and named voice effects carrying parameter strings. Each
 * list method builds a new ArrayList per call.
 */
package app.util;

import java.security.MessageDigest;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.model.Format;

public class AppUtils {


    /**
     * Masks each byte with 0xff to get 0 to 255 and pads single digits, so bytes -1 and 10 become
     * "ff" and "0a": two characters per byte.
     */
    public static String bytesToHex(byte[] hashInBytes) {

        StringBuilder sb = new StringBuilder();
        for (byte b : hashInBytes) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString().toLowerCase();
    }

    /**
     * Returns null rather than throwing if HmacSHA256 is unavailable or the key is rejected, after
     * printing the stack trace. Text is encoded with the platform default charset.
     */
    public static byte[] hmacSha256(byte[] key, String text) {
        byte[] bytes = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key, sha256_HMAC.getAlgorithm());
            sha256_HMAC.init(secret_key);
            bytes = sha256_HMAC.doFinal(text.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Returns 64 lowercase hex characters for the digest of text's default-charset bytes, or an
     * empty string if the digest fails.
     */
    public static String sha256(String text) {
        String ret = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(text.getBytes());
            byte[] digest = md.digest();
            ret = bytesToHex(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static ArrayList<Format> getBasicFormats() {
        ArrayList<Format> formats = new ArrayList<>();
        formats.add(new Format("MP3"));
        formats.add(new Format("WAV"));
        Format format = new Format("PCM");
        // PCM is the only format here with parameters: raw signed 16-bit little-endian samples,
        // mono, 16000 Hz.
        format.setParams("-acodec pcm_s16le -f s16le -ac 1 -ar 16000");
        formats.add(format);
        formats.add(new Format("AAC"));
        return formats;
    }

    public static ArrayList<Format> getSimpleFormats() {
        ArrayList<Format> formats = new ArrayList<>();
        formats.add(new Format("MP3"));
        formats.add(new Format("WAV"));
        formats.add(new Format("AAC"));
        return formats;
    }
    public static ArrayList<Format> getVoiceEffects() {
        ArrayList<Format> formats = new ArrayList<>();
        // The first effect carries no parameters, unlike every other entry.
        formats.add(new Format("正常"));
        Format format = new Format("搞怪");
        // asetrate multiplies the rate by 2^(n/12) and atempo divides tempo by the same factor,
        // moving pitch n semitones without changing duration; n=10 gives about 1.78.
        format.setParams("asetrate=48000*2^(10/12),atempo=1/2^(10/12),aecho=0.8:0.9:1000:0.3");
        formats.add(format);
        format = new Format("大叔");
        format.setParams("asetrate=48000*2^(-6/12),atempo=1/2^(-6/12)");
        formats.add(format);
        format = new Format("萝莉");
        format.setParams("asetrate=48000*2^(6/12),atempo=1/2^(6/12)");
        formats.add(format);
        format = new Format("机器人");
        format.setParams("asetrate=48000*2^(-10/12),atempo=1/2^(-10/12),aecho=0.8:0.88:6:0.4");
        formats.add(format);
        format = new Format("空灵");
        format.setParams("aecho=0.8:0.88:60:0.4");
        formats.add(format);
        format = new Format("混合");
        format.setParams("aecho=0.8:0.9:1000|1800:0.3|0.25");
        formats.add(format);
        format = new Format("恐怖");
        format.setParams("asetrate=48000*2^(-10/12),atempo=1/2^(-10/12),aecho=0.8:0.9:1000:0.3");
        formats.add(format);
        return formats;
    }

}
