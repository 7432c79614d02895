/*
 * Checks that BASE64Encoder gives the same text as the JDK's Base64 encoder, and that
 * BASE64Decoder turns that text back into the original bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Base64;
import org.junit.Test;

public class BASE64Test {

    @Test
    public void decoderDecodesWhatEncoderEncodes(){
        // 1-, 2- and 3-byte tails.
        for (String s : new String[]{"user:passw", "user:passwo", "user:pass"}){
            byte[] b = s.getBytes();
            String encoded = new BASE64Encoder().encode(b);
            assertEquals(Base64.getEncoder().encodeToString(b), encoded);
            assertArrayEquals(b, new BASE64Decoder().decode(encoded));
        }
    }
}
