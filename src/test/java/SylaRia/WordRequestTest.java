/*
 * Drives WordRequest with raw bodies posted without a servlet context. It checks that a region
 * absent from the body is reported by name, and that a body that fails to decode or parse is
 * rejected as soon as the object is built.
 */
package SylaRia;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import GALDEDEX.FunctionLib;

class WordRequestTest {

    static WordRequest post(String body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/demo/word-back");
        // getBytes uses the platform default charset; the bodies here are built from ASCII text.
        request.setContent(body.getBytes());
        return new WordRequest(request, new MockHttpServletResponse());
    }

    @Test
    void regionMissingFromTheBodyThrows() throws Exception {
        // The region is posted under the base64 of SOA_Name, the form in which a region the page
        // calls Name arrives.
        WordRequest request = post(FunctionLib.hiddenFieldEncode("<WordRequest><DataRegion Name=\""
                + FunctionLib.BS64Encode_UTF8("SOA_Name") + "\">fkUk</DataRegion></WordRequest>"));
        Exception e = assertThrows(Exception.class, () -> request.openDataRegion("Other"));
        // The message must name the region that was asked for; it also serves as the assertion's
        // failure text.
        assertTrue(e.getMessage().contains("\"Other\" 数据区不存在"), e.getMessage());
    }

    @Test
    void bodyThatIsNotEncodedXmlThrowsFromTheConstructor() throws Exception {
        assertThrows(Exception.class, () -> post("garbage!"));
        // The first body is not in the hidden-field encoding at all; the second decodes but is not
        // XML.
        assertThrows(Exception.class, () -> post(FunctionLib.hiddenFieldEncode("not xml")));
    }
}
