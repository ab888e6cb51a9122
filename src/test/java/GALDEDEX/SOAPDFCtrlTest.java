/*
 * Checks that SOAPDFCtrl writes only the settings that were changed, and that it writes to a
 * response only once.
 */
package GALDEDEX;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;

import SylaRia.Posts;

class SOAPDFCtrlTest {

    @Test
    void defaultsAreNotWrittenAndASecondCallWritesNothing() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        SOAPDFCtrl ctrl = new SOAPDFCtrl(response);
        ctrl.webOpen("a.pdf");
        String first = response.getContentAsString();
        // A second webOpen on the same response must leave the body as it was after the first
        // call.
        ctrl.webOpen("b.pdf");
        assertEquals(first, response.getContentAsString());

        Element root = Posts.hiddenDocument(first);
        // No setting was changed, so the root of the hidden XML must hold only the open element,
        // and that element must carry the first file's name.
        assertEquals(1, root.getChildNodes().getLength());
        assertEquals("a.pdf", ((Element) root.getFirstChild()).getAttribute("FileName"));
    }
}
