/*
 * Checks WordResponse through the XML it places in its hidden input. The tests cover the marker
 * written for an empty region value, reuse of an open region, and flag attributes that appear only
 * when set to true.
 */
package SylaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import GALDEDEX.FunctionLib;

class WordResponseTest {

    static String xml(WordResponse response) throws Exception {
        // FillData returns the hidden input as text, and hiddenXml decodes its value attribute.
        return Posts.hiddenXml(response.FillData());
    }

    @Test
    void emptyValueIsSentAsMarkerAndReadBackEmpty() throws Exception {
        WordResponse response = new WordResponse();
        WordResDataRegion note = response.openDataRegion("Note");
        note.setValue("");
        assertEquals("", note.getValue());
        // The empty value is written as the base64 of the marker ~E$, yet getValue still returns
        // it as empty.
        assertTrue(xml(response).contains(">" + FunctionLib.BS64Encode_UTF8("~E$") + "</DataRegion>"));
    }

    @Test
    void repeatOpenReturnsTheSameRegion() throws Exception {
        WordResponse response = new WordResponse();
        WordResDataRegion name = response.openDataRegion("Name");
        assertSame(name, response.openDataRegion("Name"));
        // Splitting on the opening tag gives one more piece than there are elements, so 1 means a
        // single DataRegion.
        assertEquals(1, xml(response).split("<DataRegion ").length - 1);
    }

    @Test
    void flagsAreWrittenOnlyWhenTrue() throws Exception {
        WordResponse response = new WordResponse();
        // No flag is true by default, so no attribute is written as true.
        assertFalse(xml(response).contains("=\"true\""));
        response.DisableWindowRightClick = true;
        String xml = xml(response);
        assertTrue(xml.contains("DisableWindowRightClick=\"true\""));
        // Only the flag that was set appears; the others are left out rather than written as
        // false.
        assertFalse(xml.contains("FormMode") || xml.contains("DisableWindowDoubleClick"));
    }
}
