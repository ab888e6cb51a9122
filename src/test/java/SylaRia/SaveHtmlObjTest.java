/*
 * Drives SaveHtmlObj with posted web-page bodies. The tests check refused names and folders, and
 * that the file bytes decode back intact, including for data long enough to span many read
 * buffers.
 */
package SylaRia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletResponse;

class SaveHtmlObjTest {
    static final String URL = "http://127.0.0.1/demo/SampleFile/page.htm";
    static final byte[] DATA = "<html><body>a page</body></html>".getBytes();
    @TempDir
    File webRoot;

    SaveHtmlObj post(String fileName, String htmlFolder) throws Exception {
        // Uses the small HTML page as the file.
        return post(fileName, htmlFolder, DATA);
    }

    SaveHtmlObj post(String fileName, String htmlFolder, byte[] data) throws Exception {
        byte[] body = Posts.htmlBody(fileName, URL, htmlFolder, data);
        return new SaveHtmlObj(Posts.request(webRoot, body), new MockHttpServletResponse());
    }

    @Test
    void fileTypeOutsideTheFilterIsRefused() {
        assertThrows(Exception.class, () -> post("x.exe", "").saveToFile());
        assertFalse(new File(webRoot, "SampleFile/x.exe").exists());
    }

    @Test
    void htmlFolderLeavingTheFolderIsRefused() {
        assertThrows(Exception.class, () -> post("page.htm", "../x").saveToFile());
        // The folder name climbs out of SampleFile, so the check looks at the web root itself.
        assertFalse(new File(webRoot, "x").exists());
    }

    @Test
    void fileBytesAreThePostedFile() throws Exception {
        // An empty HtmlFolder saves the page itself.
        assertArrayEquals(DATA, post("page.htm", "").getFileBytes());
        // 1001 lines of 72 characters: the closing tag starts 2 bytes before the end of the first read
        byte[] image = new byte[1001 * 54];
        // The fixed seed gives the same bytes on every run.
        new Random(3).nextBytes(image);
        assertArrayEquals(image, post("image001.png", "", image).getFileBytes());
    }
}
