/*
 * Builds a six-digit public code per zone and derives a private reply from it. Because
 * getPrivateKey repeats the generator's arithmetic, Verify can check a reply from the public code
 * alone, without storing PrivateKey.
 */
package uk.co.elririx.smarttorque.objects;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

public class UnlockCode
{
    public static int ZONE_WELDER_LOGIN = 1;
    public static int ZONE_WELDER_PASSWORD_RESET = 2;
    public static int ZONE_WELDER_BYPASS = 3;
    public static int ZONE_DIAGNOSTICS = 4;
    public static int ZONE_QUEUE_LIMIT = 5;

    public String PublicKey, PrivateKey;

    public static UnlockCode getNextUnlockCode(int zone)
    {
        UnlockCode result = new UnlockCode();
        Random rand = new SecureRandom();
        // Example for zone 1 with start 31, middle 45 and end 71, giving public code 314571.
        // 31×45=1395, masked to 115, plus 100 is 215. 31×71=2201, masked to 153, plus 215 is 368.
        // Private key: 215368.
        int start = (rand.nextInt(8) + 1) * 10 + zone;
        int middle = rand.nextInt(89) + 10;
        int end = (rand.nextInt(8) + 1) * 10 + zone;

        result.PublicKey = String.format(Locale.getDefault(), "%d%d%d", start, middle, end);
        int privatekey1 = ((start * middle) & 0xFF) + 100;
        int privatekey2 = ((start * end) & 0xFF) + privatekey1;
        result.PrivateKey = String.format(Locale.getDefault(), "%d%d", privatekey1, privatekey2);
        Log.v(Common.TAG, String.format("Public Key: %s", result.PublicKey));
        return result;
    }

    public static boolean Verify(String publicCode, String privateCode){
        String codeToUse = getPrivateKey(publicCode);
        return privateCode.equalsIgnoreCase(codeToUse);
    }

    public static String getPrivateKey(String publicCode){
        // Reads three two-digit fields in the order start, middle, end, matching the generator's
        // layout.
        int start = Integer.parseInt(publicCode.substring(0, 2));
        int middle = Integer.parseInt(publicCode.substring(2, 4));
        int end = Integer.parseInt(publicCode.substring(4, 6));

        int privatekey1 = ((start * middle) & 0xFF) + 100;
        int privatekey2 = ((start * end) & 0xFF) + privatekey1;
        return String.format("%s%s", privatekey1, privatekey2);
    }
}
