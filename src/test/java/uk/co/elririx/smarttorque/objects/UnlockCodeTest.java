/*
 * Checks that a code made for the welder password reset zone verifies with its own private key,
 * and fails once a digit is appended to that key.
 */
package uk.co.elririx.smarttorque.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnlockCodeTest {
    @Test
    public void generatedCodeVerifiesOnlyWithItsOwnPrivateKey() {
        UnlockCode code = UnlockCode.getNextUnlockCode(UnlockCode.ZONE_WELDER_PASSWORD_RESET);
        // The public key is expected to be six characters long and, for this zone, to end in 2.
        assertEquals(6, code.PublicKey.length());
        assertTrue(code.PublicKey.endsWith("2"));
        assertTrue(UnlockCode.Verify(code.PublicKey, code.PrivateKey));
        assertFalse(UnlockCode.Verify(code.PublicKey, code.PrivateKey + "0"));
    }
}
