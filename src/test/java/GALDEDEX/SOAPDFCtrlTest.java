package GALDEDEX;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;

class SOAPDFCtrlTest {

    @Test
    void defaultsAreNotWrittenAndASecondCallWritesNothing() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        SOAPDFCtrl ctrl = new SOAPDFCtrl(response);
        ctrl.webOpen("a.pdf");
        String first = response.getContentAsString();
        ctrl.webOpen("b.pdf");
        assertEquals(first, response.getContentAsString());

        String value = first.substring(first.indexOf("value=\"") + 7, first.lastIndexOf('"'));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(FunctionLib.hiddenFieldDecode(value).getBytes())).getDocumentElement();
        assertEquals(1, root.getChildNodes().getLength());
        assertEquals("a.pdf", ((Element) root.getFirstChild()).getAttribute("FileName"));
    }
}
