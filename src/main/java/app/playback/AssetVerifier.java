package app.playback;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The integrity gate: the signing certificate and every file under assets www/ must match the
 * official build's SHA-256 digests. Those digests are not part of this source, so the tables are
 * empty and every build of it fails the gate.
 */
public final class AssetVerifier {
    static final Set<String> OFFICIAL_SIGNATURES = Collections.emptySet();
    static final Map<String, String> OFFICIAL_ASSETS = Collections.emptyMap();

    public static boolean verifySignature(Context context) throws Exception {
        SigningInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        Signature[] signatures = info == null ? null : info.getApkContentsSigners();
        if (signatures == null || signatures.length == 0) return false;
        for (Signature signature : signatures) {
            if (!OFFICIAL_SIGNATURES.contains(sha256(signature.toByteArray()))) return false;
        }
        return true;
    }

    public static boolean verifyAssetHashes(Context context) throws Exception {
        String[] files = context.getAssets().list("www");
        if (files == null || files.length == 0) return false;
        return verifyFolder(context, "www", files);
    }

    // Checks the listed entries of a folder, going into subfolders.
    static boolean verifyFolder(Context context, String folder, String[] names) throws Exception {
        for (String name : names) {
            String path = folder + "/" + name;
            String[] children = context.getAssets().list(path);
            if (children != null && children.length > 0) {
                if (!verifyFolder(context, path, children)) return false;
                continue;
            }
            InputStream in = context.getAssets().open(path);
            byte[] data = in.readAllBytes();
            in.close();
            if (!sha256(data).equals(OFFICIAL_ASSETS.get(path))) return false;
        }
        return true;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
