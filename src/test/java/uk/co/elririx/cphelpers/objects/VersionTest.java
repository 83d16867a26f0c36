/*
 * Checks Version parsing and ordering. Missing parts read as zero, and parts compare as numbers
 * from left to right. Comparison ignores a fourth part, and a part that is not a number throws
 * NumberFormatException.
 */
package uk.co.elririx.cphelpers.objects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {
    @Test
    public void partsAreParsedAndComparedInOrder() {
        assertEquals("1.2.0", new Version("1.2").toString());
        assertEquals("0.0.0", new Version("").toString());
        // Parts compare as numbers, so 10 beats 9, although "10" sorts before "9" as text.
        assertEquals(1, new Version("1.10.0").compare(new Version("1.9.5")));
        assertEquals(-1, new Version("1.2.3").compare(new Version("2.0")));
        assertEquals(-1, new Version("1.2.3").compare(new Version("1.2.4")));
        assertEquals(0, new Version("1.2.0.6").compare(new Version("1.2.0")));
    }

    @Test(expected = NumberFormatException.class)
    public void partThatIsNotANumberIsRefused() {
        new Version("2b.1");
    }
}
