/*
 * Stand-in for sun.misc.BASE64Decoder, a JDK 8 internal class that later JDKs dropped. It holds
 * only the member this project calls and hands the work on to java.util.Base64.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
    /**
     * Line breaks are skipped; bad data throws IOException.
     */
    public byte[] decodeBuffer(String aString) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(aString);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
