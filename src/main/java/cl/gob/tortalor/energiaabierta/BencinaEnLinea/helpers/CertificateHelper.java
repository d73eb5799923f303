package cl.gob.tortalor.energiaabierta.BencinaEnLinea.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class CertificateHelper {

    /**
     * The SHA-1 of the app's signing certificate as upper-case hex without colons, as the
     * directions service expects it; "" when the package has no signature.
     */
    public static String getCleanCertificateSHA1Fingerprint(Context context) {
        StringBuilder hex = new StringBuilder();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                    hex.append(String.format("%02X", b));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hex.toString();
    }
}
