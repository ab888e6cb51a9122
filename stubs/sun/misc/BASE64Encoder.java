/*
 * Stand-in for sun.misc.BASE64Encoder, a JDK 8 internal class that later JDKs dropped. It holds
 * only the member this project calls and hands the work on to java.util.Base64.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {
    /**
     * Lines of 76 characters separated by CR LF.
     */
    public String encode(byte[] aBuffer) {
        return Base64.getMimeEncoder().encodeToString(aBuffer);
    }
}
