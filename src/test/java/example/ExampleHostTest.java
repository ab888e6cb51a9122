/*
 * Runs each library job once through the example host over real HTTP. One Tomcat instance on a
 * free port serves a temporary web root shared by all the tests. It is started before the first
 * test and stopped after the last. Answers are read as text, and saved files are compared byte for
 * byte with what was posted.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import GALDEDEX.FunctionLib;
import SylaRia.Posts;

/**
 * One test a job, each a user's request to the example host.
 */
class ExampleHostTest {
    /**
     * The text that returnOK appends, expected at the end of every job that reports success.
     */
    static final String OK = "<!--SOAOffice_ServerPage_SaveOK_6E93-->";
    @TempDir
    static File webRoot;
    static Tomcat tomcat;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        new File(webRoot, "SampleFile").mkdir();
        tomcat = ExampleHost.start(0, webRoot);
        // The base URL uses the port actually bound, since 0 asked for any free one.
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/demo/";
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
    }

    static String send(String path, byte[] body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // With no body the request stays a GET; with a body it becomes a POST.
        if (body != null) {
            request.POST(BodyPublishers.ofByteArray(body));
        }
        // The answer is decoded as text, which the host declares as UTF-8.
        return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString()).body();
    }

    static String q(String text) {
        // Encodes text as UTF-8 for a query string, so Chinese names and brackets survive the
        // trip.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Test
    void pdfSettings() throws Exception {
        // Server and Menubar are changed; titlebar and port are absent, so they keep their
        // defaults and must not be written.
        Element root = Posts.hiddenDocument(send("pdf?file=" + q("合同.pdf") + "&server=docs.local&menubar=0", null));
        String names = "";
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            names += node.getNodeName() + " ";
        }
        // The settings come first and the open element last, in this order.
        assertEquals("Server Menubar WebOpen ", names);
        assertEquals("合同.pdf", ((Element) root.getLastChild()).getAttribute("FileName"));
    }

    @Test
    void wordRegionsOut() throws Exception {
        // Name is set twice and Note is given an empty value; no submit, noDoubleClick or
        // noRightClick parameters are sent.
        Element root = Posts.hiddenDocument(send("word-out?define=Title&caption=" + q("[Title]") + "&region=Name&value=" + q("张三")
                + "&region=Name&value=" + q("李四") + "&region=Note&value=&formMode=1", null));
        assertEquals("true", root.getAttribute("FormMode"));
        assertEquals(1, root.getElementsByTagName("DefineDataRegion").getLength());
        Element name = (Element) root.getElementsByTagName("DataRegion").item(0);
        // The region name is written as the base64 of SOA_Name, and its text holds the last value
        // set, 李四.
        assertEquals(FunctionLib.BS64Encode_UTF8("SOA_Name"), name.getAttribute("Name"));
        assertEquals(FunctionLib.BS64Encode_UTF8("李四"), name.getTextContent());
        // The empty Note value is sent as the base64 marker for empty.
        assertEquals(FunctionLib.BS64Encode_UTF8("~E$"), root.getElementsByTagName("DataRegion").item(1).getTextContent());
    }

    @Test
    void wordRegionsBack() throws Exception {
        // The Note region's text is expected to read back as an empty value.
        String xml = "<WordRequest><DataRegion Name=\"" + FunctionLib.BS64Encode_UTF8("SOA_Name") + "\">" + FunctionLib.BS64Encode_UTF8("张三")
                + "</DataRegion><DataRegion Name=\"" + FunctionLib.BS64Encode_UTF8("SOA_Note") + "\">fkUk</DataRegion></WordRequest>";
        String answer = send("word-back?region=Name&region=Note", FunctionLib.hiddenFieldEncode(xml).getBytes());
        // Carriage returns are dropped so the check does not depend on the line separator that
        // println writes.
        assertEquals("Name=张三\nNote=\n" + OK, answer.replace("\r", ""));
    }

    @Test
    void saveDocument() throws Exception {
        byte[] data = new byte[3000];
        // 3000 seeded random bytes make the base64 span many lines.
        new Random(1).nextBytes(data);
        String answer = send("save-doc?field=title", Posts.docBody("x.doc", base + "SampleFile/x.doc", data, "title", "合同"));
        // The field value is printed first and the marker last.
        assertTrue(answer.startsWith("合同") && answer.endsWith(OK), answer);
        assertArrayEquals(data, Files.readAllBytes(new File(webRoot, "SampleFile/x.doc").toPath()));
    }

    @Test
    void saveWebPage() throws Exception {
        byte[] page = "<html><body>合同</body></html>".getBytes(StandardCharsets.UTF_8), image = new byte[5000];
        new Random(2).nextBytes(image);
        assertEquals(OK, send("save-html", Posts.htmlBody("page.htm", base + "SampleFile/page.htm", "", page)));
        // The image is sent with HtmlFolder page_files and must land in that folder under
        // SampleFile, next to the page.
        assertEquals(OK, send("save-html", Posts.htmlBody("image001.png", base + "SampleFile/page.htm", "page_files", image)));
        assertArrayEquals(page, Files.readAllBytes(new File(webRoot, "SampleFile/page.htm").toPath()));
        assertArrayEquals(image, Files.readAllBytes(new File(webRoot, "SampleFile/page_files/image001.png").toPath()));
    }
}
