/*
 * Builds request bodies laid out the way the document control posts them, and reads back the XML
 * that server pages put in a hidden input. docBody and htmlBody both call body, which wraps the
 * base64 of the file in a File1 element under root. request then places such a body in a POST
 * whose servlet context maps every path to a temporary web root.
 */
package SylaRia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;

import GALDEDEX.FunctionLib;

/**
 * Bodies as the document control posts them, requests that carry them under a web root, and the
 * XML that the control reads from a hidden input.
 */
public class Posts {

    /**
     * The form holds one input. Its name is the field upper-cased and then base64-encoded, its
     * text is the base64 of the value, both over UTF-8, and FileSize is the byte count of data.
     */
    public static byte[] docBody(String fileName, String url, byte[] data, String field, String value) {
        return body("FileName=\"" + fileName + "\" FileURL=\"" + url + "\" FileSize=\"" + data.length + "\"", data,
                "<form><input Name=\"" + base64(field.toUpperCase()) + "\">" + base64(value) + "</input></form>");
    }

    public static byte[] htmlBody(String fileName, String url, String htmlFolder, byte[] data) {
        // Only the file is sent, so no form follows it and fields is empty.
        return body("FileName=\"" + fileName + "\" FileURL=\"" + url + "\" HtmlFolder=\"" + htmlFolder + "\"", data, "");
    }

    private static byte[] body(String attributes, byte[] data, String fields) {
        // Splits the base64 into lines of 72 characters joined by CR LF; 54 bytes fill exactly one
        // line.
        String lines = Base64.getMimeEncoder(72, "\r\n".getBytes()).encodeToString(data);
        // The first line is split off so that a CR LF always follows it, even for short data. The
        // 16 bytes of "a small document" give 24 characters, so the rest is empty and the closing
        // tag starts the next line.
        String first = lines.substring(0, Math.min(72, lines.length()));
        // trim removes the CR LF that opens the remainder after the first line, along with any
        // trailing whitespace.
        return ("<?xml version=\"1.0\"?>\r\n<root><File1 dt:dt=\"bin.base64\" " + attributes + ">" + first + "\r\n"
                + lines.substring(first.length()).trim() + "</File1>" + fields + "</root>").getBytes(StandardCharsets.UTF_8);
    }

    public static String hiddenXml(String input) throws Exception {
        // Adding 7, the length of value=", moves to the start of the attribute text; the last
        // double quote in the input ends it.
        return FunctionLib.hiddenFieldDecode(input.substring(input.indexOf("value=\"") + 7, input.lastIndexOf('"')));
    }

    public static Element hiddenDocument(String input) throws Exception {
        // getBytes here uses the platform default charset.
        byte[] xml = hiddenXml(input).getBytes();
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A request whose servlet context has webRoot, made with its folder SampleFile, as its real path,
     * ending with a separator as Tomcat's does.
     */
    public static MockHttpServletRequest request(File webRoot, byte[] body) {
        // The folder is made here so that saves aimed at SampleFile find it in place.
        new File(webRoot, "SampleFile").mkdir();
        MockServletContext context = new MockServletContext() {
            @Override
            public String getRealPath(String path) {
                // Every path asked for resolves to the web root plus a trailing separator.
                return webRoot.getPath() + File.separator;
            }
        };
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/demo/save");
        request.setContent(body);
        return request;
    }
}
