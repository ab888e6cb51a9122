/*
 * Drives SaveDocObj with posted document bodies and checks which file names and fields it refuses.
 * Each test posts a fresh body into its own temporary web root. Every body carries a 16-byte file
 * and a single form field, title.
 */
package SylaRia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletResponse;

class SaveDocObjTest {
    static final String URL = "http://127.0.0.1/demo/SampleFile/";
    static final byte[] DATA = "a small document".getBytes();
    @TempDir
    File webRoot;

    SaveDocObj post(String fileName) throws Exception {
        // The field goes in as title and is upper-cased inside docBody, so only TITLE is posted.
        byte[] body = Posts.docBody(fileName, URL + "x.doc", DATA, "title", "合同");
        return new SaveDocObj(Posts.request(webRoot, body), new MockHttpServletResponse());
    }

    @Test
    void fileTypeOutsideTheFilterIsRefused() {
        assertThrows(Exception.class, () -> post("x.exe").saveToFile());
        // A refused save must leave no file behind.
        assertFalse(new File(webRoot, "SampleFile/x.exe").exists());
    }

    @Test
    void fileNameLeavingTheFolderIsRefused() {
        assertThrows(Exception.class, () -> post("../x.doc").saveToFile());
        // The name climbs out of SampleFile, so the check looks one level up, at the web root
        // itself.
        assertFalse(new File(webRoot, "x.doc").exists());
    }

    @Test
    void fileNameWithoutExtensionThrowsFromTheConstructor() {
        // With no extension in the name, the object cannot be built at all.
        assertThrows(Exception.class, () -> post("xdoc"));
    }

    @Test
    void formFieldThatWasNotPostedThrows() {
        // Only title was posted, so asking for author must throw.
        assertThrows(Exception.class, () -> post("x.doc").RequestFormField("author"));
    }

    @Test
    void fileBytesAreThePostedFile() throws Exception {
        assertArrayEquals(DATA, post("x.doc").getFileBytes());
    }
}
