/*
 * Writes one file of a web page posted by a client, sent as a body whose second line opens a File1
 * element with FileName, FileURL and HtmlFolder attributes followed by base64 content. The
 * constructor parses only that start tag and the first piece of content, leaving the rest of the
 * body unread. saveToFile then streams and decodes it into a file under the folder derived from
 * FileURL, inside the HtmlFolder subfolder when one is given, while getFileBytes decodes it into
 * memory instead. Both read the same request stream, so only one of them can be used per object.
 */
package SylaRia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.misc.BASE64Decoder;

//( 保存服务器端网页文件类)
public class SaveHtmlObj {
    /**
     * Allowed extensions with leading dots, matched as whole comma-separated entries.
     */
    public String FileFilter = ".htm,.xml,.gif,.jpg,.png,.wmz,.mso,.wmf,.js,.css";
    private String FileName;
    private String FileExtName;
    /**
     * Optional subfolder under the save folder; empty means the file goes straight into it,
     * otherwise saveToFile appends a separator to it.
     */
    private String FolderName = "";
    private String saveFilePath; //保存文件夹
    private String FileURL;
    private ServletInputStream stream;
    /**
     * Base64 text after the File1 start tag on the second line, decoded before the stream data.
     */
    private String FileContentFirstLine = "";
    protected HttpServletRequest m_request;
    protected HttpServletResponse m_response;

    public SaveHtmlObj() {
    }

    /**
     * Unlike SaveDocObj, reads nothing beyond the second line and makes no temp file, so the
     * request stream stays open for saveToFile or getFileBytes; a missing attribute raises "The
     * file data have errors!".
     */
    public SaveHtmlObj(HttpServletRequest req, HttpServletResponse res) throws Exception {
        m_request = req;
        m_response = res;
        FileName = "";
        try {
            String strTagName, leftStr = "";
            int startPos = 0, endPos = 0;
            stream = m_request.getInputStream();

            //get first line
            leftStr = readLine(stream);

            //get second line 
            leftStr = readLine(stream);

            //get File1 FileName attribute
            strTagName = "<File1 dt:dt=\"bin.base64\" FileName=\"";
            // Attributes are searched on a shrinking leftStr, so FileURL must follow FileName and
            // HtmlFolder must follow FileURL.
            startPos = leftStr.indexOf(strTagName);
            if (startPos < 0) {
                throw new Exception("The file data have errors!");
            } else {
                leftStr = leftStr.substring(startPos + strTagName.length());
                endPos = leftStr.indexOf("\"");
                FileName = leftStr.substring(0, endPos);

                // The extension keeps its dot and is lowercased, e.g. "image001.PNG" gives ".png";
                // a name with no dot makes substring(-1) throw.
                String fileExt = FileName.substring(FileName.lastIndexOf("."));

                FileExtName = fileExt.toLowerCase();
            }

            //get File1 FileURL attribute
            strTagName = "FileURL=\"";
            startPos = leftStr.indexOf(strTagName);
            if (startPos < 0) {
                throw new Exception("The file data have errors!");
            } else {
                leftStr = leftStr.substring(startPos + strTagName.length());
                endPos = leftStr.indexOf("\"");
                FileURL = leftStr.substring(0, endPos);
            }

            //get File1 HtmlFolder attribute
            strTagName = "HtmlFolder=\"";
            startPos = leftStr.indexOf(strTagName);
            if (startPos < 0) {
                throw new Exception("The file data have errors!");
            } else {
                leftStr = leftStr.substring(startPos + strTagName.length());
                endPos = leftStr.indexOf("\"");
                FolderName = leftStr.substring(0, endPos);
            }

            String sWebRoot = m_request.getSession().getServletContext().getRealPath("/");
            // Folder under the web root taken from FileURL, rejected if it resolves outside that
            // root.
            saveFilePath = getFilePath(FileURL, sWebRoot);

            //read to the end of the File1 start tag
            strTagName = "\">";
            startPos = leftStr.indexOf(strTagName);
            if (startPos < 0) {
                throw new Exception("The file data have errors!");
            } else {
                FileContentFirstLine = leftStr.substring(startPos + strTagName.length());
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public boolean saveToFile() throws ServletException, java.io.IOException, Exception {
        // saveFilePath is a folder; the overload appends FolderName and FileName to it.
        saveToFile(saveFilePath);
        return true;
    }

    public boolean saveToFile(String FilePath) throws ServletException, java.io.IOException, Exception {
        String strFileFilter = "," + FileFilter + ",";
        strFileFilter = strFileFilter.toLowerCase();
        String strFileExtName = "," + FileExtName + ",";

        // Comma wrapping makes only whole entries match, so with the default list ".htm" passes
        // and ".html" does not.
        if (strFileFilter.indexOf(strFileExtName) < 0) {
            throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
        }

        File baseDir = new File(FilePath);
        // HtmlFolder comes from the request, so it is checked to stay inside FilePath before
        // mkdir, which creates only the last folder level.
        if (!FolderName.equals("")) {
            File file = new File(FilePath + FolderName);
            if (!isInsideFolder(baseDir, file)) {
                throw new Exception("The file data have errors!");
            }
            if (!file.exists()) {
                file.mkdir();
            }

            // The separator goes into the field itself, so the next line joins FolderName and
            // FileName with it.
            FolderName += File.separator;
        }

        // Plain concatenation, so FilePath must end with a separator, as getFilePath's result does
        // when the URL has a folder; e.g. ".../SampleFile/" + "page_files/" + "image001.gif".
        FilePath += FolderName + FileName;

        // Second canonical check covers FileName from the request, e.g. ".." segments.
        if (!isInsideFolder(baseDir, new File(FilePath))) {
            throw new Exception("The file data have errors!");
        }

        FileOutputStream fos = new FileOutputStream(FilePath);

        BASE64Decoder de = new BASE64Decoder();
        //first line data
        byte[] firstLine = de.decodeBuffer(this.FileContentFirstLine);
        fos.write(firstLine, 0, firstLine.length);

        // Same block scheme as the document variant: up to 74000 base64 characters are gathered,
        // decoded and written per block until '<' or end of stream.
        byte[] b = new byte[74000];
        byte[] bTmp = new byte[74000];
        int currPos;
        int ireadLen = 74000;
        int wantReadlen = 74000;
        boolean bFoundEof = false;
        String strData;

        while (ireadLen > 0) {
            currPos = 0;
            wantReadlen = 74000;
            while (wantReadlen > 0) {
                ireadLen = stream.read(bTmp, 0, wantReadlen);
                if (ireadLen < 0) {
                    break;
                }

                for (int i = 0; i < ireadLen; i++) {
                    // The first '<' ends the content; the rest of that read is discarded and the
                    // remaining body is left unread.
                    if (bTmp[i] == '<') {
                        bFoundEof = true;

                        //keep only the bytes before '<'
                        ireadLen = i;
                        break;
                    } else {
                        b[currPos + i] = bTmp[i];
                    }
                }
                // After '<', ireadLen counts only the bytes before it.
                currPos += ireadLen;

                if (bFoundEof) {
                    wantReadlen = 0;
                } else {
                    wantReadlen = 74000 - currPos;
                }
            } //while wantReadlen

            strData = new String(b, 0, currPos);

            byte[] bData = de.decodeBuffer(strData);

            //binary data
            fos.write(bData, 0, bData.length);

            if (bFoundEof) {
                break;
            }
            }//while ireadLen

        fos.close();

        // Closes the request input stream, so getFileBytes cannot read the content after a save.
        stream.close();

        return true;
    }

    public void returnOK() throws java.io.IOException {
        PrintWriter out = m_response.getWriter();
        String sOK = "<!--SOAOffice_ServerPage_SaveOK_6E93-->";
        out.print(sOK);
    }

    /**
     * Returns a new array of Content followed by b.
     */
    private byte[] uniteBytes(byte[] Content, byte[] b) throws ServletException,
            java.io.IOException, Exception {
        byte[] FileContent = new byte[Content.length + b.length];
        System.arraycopy(Content, 0, FileContent, 0, Content.length);
        System.arraycopy(b, 0, FileContent, Content.length, b.length);

        return FileContent;
    }

    /**
     * Reads the same request stream as saveToFile, so it must be called instead of saveToFile, not
     * after it; it leaves the stream open.
     */
    public byte[] getFileBytes() throws ServletException, java.io.IOException, Exception {
        // Lowercases the FileFilter field itself, unlike saveToFile.
        FileFilter = FileFilter.toLowerCase();

        if (("," + FileFilter + ",").indexOf("," + FileExtName + ",") < 0) {
            throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
        }

        BASE64Decoder de = new BASE64Decoder();
        //first line data
        byte[] DocHead = de.decodeBuffer(this.FileContentFirstLine);

        //file content;
        byte[] FileContent = new byte[DocHead.length];

        //file head 
        System.arraycopy(DocHead, 0, FileContent, 0, DocHead.length);

        // Each decoded block is appended to FileContent through uniteBytes, which copies all
        // earlier bytes into a new array every time.
        byte[] b = new byte[74000];
        byte[] bTmp = new byte[74000];
        int currPos;
        int ireadLen = 74000;
        int wantReadlen = 74000;
        boolean bFoundEof = false;
        String strData;

        while (ireadLen > 0) {
            currPos = 0;
            wantReadlen = 74000;
            while (wantReadlen > 0) {
                ireadLen = stream.read(bTmp, 0, wantReadlen);
                if (ireadLen < 0) {
                    break;
                }

                for (int i = 0; i < ireadLen; i++) {
                    // Stops at the first '<' like saveToFile, ignoring the rest of the body.
                    if (bTmp[i] == '<') {
                        bFoundEof = true;

                        //keep only the bytes before '<'
                        ireadLen = i;
                        break;
                    } else {
                        b[currPos + i] = bTmp[i];
                    }
                }
                currPos += ireadLen;

                if (bFoundEof) {
                    wantReadlen = 0;
                } else {
                    wantReadlen = 74000 - currPos;
                }
            } //while wantReadlen

            strData = new String(b, 0, currPos);

            byte[] bData = de.decodeBuffer(strData);

            //binary data
            FileContent = uniteBytes(FileContent, bData);

            if (bFoundEof) {
                break;
            }
            }//while ireadLen

        return FileContent;
    }

    private String getFilePath(String sFilePath, String sRootPath) throws ServletException, java.io.IOException {

        int startPos = 0, endPos = 0;
        //"http://localhost/FavoritesSite/SampleFile/swing.zip"
        char c = '/';
        for (int i = 9; i < sFilePath.length(); i++) {
            if (sFilePath.charAt(i) == c) {// '/' is 47 but '\'is 92.
                if (startPos == 0) {
                    startPos = i;
                    endPos = i;
                } else {
                    endPos = i;
                }
            }
        }

        //网站根目录/SampleFile/
        sFilePath = sFilePath.substring(startPos + 1, endPos + 1);
        //SampleFile/
        sFilePath = sFilePath.substring(sFilePath.indexOf('/') + 1);
        sFilePath = sFilePath.replace('/', File.separatorChar);
        //<web root>/SampleFile/, with the platform's separator
        sFilePath = sRootPath + sFilePath;
        // Canonical check so ".." segments in the URL cannot resolve outside the web root.
        if (!isInsideFolder(new File(sRootPath), new File(sFilePath))) {
            throw new IOException("The file data have errors!");
        }
        return sFilePath;
    }

    private static boolean isInsideFolder(File base, File target) throws IOException {
        // Canonical paths resolve ".", ".." and links before comparing.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops "/web/rootX" counting as inside "/web/root"; the base
        // itself counts as inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Reads single bytes until CR (13), consumes one more byte taken as LF and returns the text
     * before CR, one char per byte; end of stream or an exception returns "" and drops any partial
     * line.
     */
    private String readLine(ServletInputStream fis) throws java.io.IOException {
        String strLine = "";
        byte[] b = new byte[1];

        try {
            while (fis.read(b) > 0) {
                if (b[0] == 13) {
                    fis.read(b); //read 0a
                    return strLine;
                } else {
                    strLine += (char) b[0]; //ASC
                }
            }
        } catch (Exception ex) {
            return "";
        }

        return "";
    }
}
