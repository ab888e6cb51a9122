/*
 * Receives an uploaded document posted as a text body whose second line opens a File1 element
 * carrying FileName, FileURL and FileSize attributes followed by base64 content, then an XML tail
 * of form fields. The constructor parses those attributes and derives a save folder under the web
 * root from FileURL. It then calls SaveToTmpFile, which consumes the whole request body: decoded
 * bytes go to a temporary file and the tail is parsed into m_htmldoc. Afterwards saveToFile,
 * getFileBytes and getDocStream read that temp file, each gated by the FileFilter extension list,
 * and RequestFormField reads values from m_htmldoc; close deletes the temp file.
 */
package SylaRia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import GALDEDEX.FunctionLib;

import sun.misc.BASE64Decoder;

//( 保存服务器端网页/word文档类)
public class SaveDocObj {
    /**
     * Comma-separated list of allowed extensions, each with its leading dot; callers may replace
     * it before saving, and the checks wrap it in commas so only whole entries match.
     */
    public String FileFilter = ".doc,.docx,.xls,.xlsx,.ppt,.pptx,.vsd";
    public String FileName;
    public String FileExtName;
    /**
     * Parsed from the FileSize attribute; nothing in this class reads it back.
     */
    public int FileSize = 0;
    private String saveFilePath; //保存文件夹
    private String FileURL;
    private ServletInputStream stream;
    /**
     * Text after the end of the File1 start tag on the second body line, that is the first piece
     * of base64 content, decoded ahead of the rest of the stream.
     */
    private String FileContentFirstLine = "";
    /**
     * Form-field document built by CreateHtmlXML; stays null when the tail fails to parse.
     */
    private Document m_htmldoc;
    /**
     * Temporary file holding the decoded document; created during construction and deleted by
     * close.
     */
    private File tmpF;
    protected HttpServletRequest m_request;
    protected HttpServletResponse m_response;

    public SaveDocObj() {
    }

    /**
     * Parses the File1 start tag and then drains the request body, so the request input stream
     * cannot be read again after construction; any missing attribute raises "The file data have
     * errors!".
     */
    public SaveDocObj(HttpServletRequest req, HttpServletResponse res) throws Exception {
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
            // FileSize must follow FileURL on the same line.
            startPos = leftStr.indexOf(strTagName);
            if (startPos < 0) {
                throw new Exception("The file data have errors!");
            } else {
                leftStr = leftStr.substring(startPos + strTagName.length());
                endPos = leftStr.indexOf("\"");
                FileName = leftStr.substring(0, endPos);

                // The extension keeps its dot, e.g. "report.final.DOCX" gives ".docx" after
                // lowercasing; a name with no dot makes lastIndexOf return -1 and substring throw.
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

            //get File1 FileSize attribute
            strTagName = "FileSize=\"";
            startPos = leftStr.indexOf(strTagName);
            if (startPos < 0) {
                throw new Exception("The file data have errors!");
            } else {
                leftStr = leftStr.substring(startPos + strTagName.length());
                endPos = leftStr.indexOf("\"");
                // A non-numeric value makes parseInt throw NumberFormatException, which the
                // constructor passes on.
                FileSize = Integer.parseInt(leftStr.substring(0, endPos));
            }

            String sWebRoot = m_request.getSession().getServletContext().getRealPath("/");
            // getFilePath maps the URL's folder onto the web root and rejects paths that resolve
            // outside it.
            saveFilePath = getFilePath(FileURL, sWebRoot);

            //read to the end of the File1 start tag
            strTagName = "\">";
            startPos = leftStr.indexOf(strTagName);
            if (startPos < 0) {
                throw new Exception("The file data have errors!");
            } else {
                // The rest of the line after "\">" is base64 text that begins the file content.
                FileContentFirstLine = leftStr.substring(startPos + strTagName.length());
            }

            // Must run after FileContentFirstLine is set, since that piece is decoded first.
            SaveToTmpFile();
        } catch (Exception e) {
            throw e;
        }
    }

    public void close() throws java.io.IOException, Exception {
        // After this, getFileBytes, getDocStream and saveToFile can no longer read the content,
        // since they all open the temp file.
        tmpF.delete();
    }

    public boolean saveToFile() throws ServletException, java.io.IOException, Exception {
        // Canonical check that FileName, which comes from the request, does not lead out of
        // saveFilePath, e.g. through ".." segments.
        if (!isInsideFolder(new File(saveFilePath), new File(saveFilePath + FileName))) {
            throw new Exception("The file data have errors!");
        }
        saveToFile(saveFilePath + FileName);
        return true;
    }

    /**
     * This overload checks only the extension against FileFilter; the folder check is done by the
     * no-argument saveToFile.
     */
    public boolean saveToFile(String sFilePath) throws ServletException, java.io.IOException, Exception {
        // Wrapping both sides in commas makes ".doc" match the ",.doc," entry but not ",.docx,",
        // and ".do" match nothing.
        String strFileFilter = "," + FileFilter + ",";
        strFileFilter = strFileFilter.toLowerCase();
        String strFileExtName = "," + FileExtName + ",";

        if (strFileFilter.indexOf(strFileExtName) < 0) {
            throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
        } else {
            // Copies the already decoded temp file; the request body is no longer involved.
            FunctionLib.copyFile(tmpF.getPath(), sFilePath);
        }

        return true;
    }

    public void returnOK() throws java.io.IOException {
        PrintWriter out = m_response.getWriter();
        // Fixed marker text written into the response body on success.
        String sOK = "<!--SOAOffice_ServerPage_SaveOK_6E93-->";
        out.print(sOK);
    }

    public void showPage(int Width, int Height) throws java.io.IOException {
        PrintWriter out = m_response.getWriter();
        // Width and height are embedded in the marker, e.g. 400 and 300 make it end with
        // "_400_300-->".
        out.print("<!--SOAOffice_ServerPage_ShowSelf_8EA6_" + String.valueOf(Width) + "_" + String.valueOf(Height) + "-->");
    }

    private byte[] uniteBytes(byte[] Content, byte[] b) throws ServletException,
            java.io.IOException, Exception {
        // Returns a new array holding Content followed by b; neither input is changed.
        byte[] FileContent = new byte[Content.length + b.length];
        System.arraycopy(Content, 0, FileContent, 0, Content.length);
        System.arraycopy(b, 0, FileContent, Content.length, b.length);

        return FileContent;
    }

    public byte[] getFileBytes() throws ServletException, java.io.IOException, Exception {
        // Unlike saveToFile, this lowercases the FileFilter field itself rather than a copy.
        FileFilter = FileFilter.toLowerCase();

        if (("," + FileFilter + ",").indexOf("," + FileExtName + ",") < 0) {
            throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
        }

        byte[] FileContent = new byte[0];

        FileInputStream fis = new FileInputStream(tmpF.getPath());

        // Each read of up to 10240 bytes is appended through uniteBytes, which allocates a new
        // array of the combined length every time.
        byte[] buf = new byte[10240];
        // read returns -1 only at end of file; Arrays.copyOf trims the buffer to the i bytes
        // actually read.
        int i = fis.read(buf);
        while (i != -1) {
            FileContent = uniteBytes(FileContent, Arrays.copyOf(buf, i));
            i = fis.read(buf);
        }

        fis.close();

        return FileContent;
    }

    public FileInputStream getDocStream() throws ServletException, java.io.IOException, Exception {
        FileFilter = FileFilter.toLowerCase();

        if (("," + FileFilter + ",").indexOf("," + FileExtName + ",") < 0) {
            throw new Exception("The FileType \"" + FileExtName + "\" is not allowed by SylaRia.SaveDocObj.FileFilter ");
        }

        // The stream is returned open on the temp file; the caller owns it and must close it.
        FileInputStream fis = new FileInputStream(tmpF.getPath());

        return fis;
    }

    public String RequestFormField(String Name) throws java.io.IOException, Exception {
        String result = "";
        boolean bFound = false;
        // Field names are matched in encoded form: the requested name is uppercased, passed to
        // FunctionLib.BS64Encode_UTF8, and compared with each element's Name attribute.
        String EnName = FunctionLib.BS64Encode_UTF8(Name.toUpperCase());

        // m_htmldoc is null when the form-field tail did not parse, which is reported the same way
        // as a missing field.
        if (m_htmldoc == null) {
            throw new Exception("RequestFormField() 方法失败。原因：Name参数指定的 \"" + Name + "\" 页面域<Input>不存在。");
        } else {
            //read all elements
            Element htmlroot = m_htmldoc.getDocumentElement();
            // Navigation is positional: the root's second child must contain the input elements,
            // so a whitespace text node before it would shift the walk.
            Node tmpNode = htmlroot.getFirstChild(); //<head>
            tmpNode = tmpNode.getNextSibling(); //<body name="SOA_Body">
            Node inputNode = tmpNode.getFirstChild();
            while (inputNode != null) {
                // Text and other non-element siblings are skipped.
                if (inputNode.getNodeType() == Node.ELEMENT_NODE) {
                    String tmpName = ((Element) inputNode).getAttribute("Name");
                    if (EnName.equals(tmpName)) //Found
                    {
                        try {
                            // An element with no child makes getFirstChild() return null; the
                            // exception is caught, bFound stays false and the call throws as if
                            // the field were missing.
                            String inputValue = ((Element) inputNode).getFirstChild().getNodeValue();
                            result = FunctionLib.BS64Decode_UTF8(inputValue);
                            bFound = true;
                            // The first matching element wins; later duplicates are ignored.
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                }

                inputNode = inputNode.getNextSibling();
            }//while inputNode 

            if (bFound == false) {
                throw new Exception("RequestFormField() 方法失败。原因：Name参数指定的 \"" + Name + "\" 页面域<Input>不存在。");
            }
        }

        return result;
    }

    private String getFilePath(String sFilePath, String sRootPath) throws ServletException, java.io.IOException {

        int startPos = 0, endPos = 0;
        //"http://localhost/FavoritesSite/SampleFile/swing.zip"
        char c = '/';
        for (int i = 9; i < sFilePath.length(); i++) {
            if (sFilePath.charAt(i) == c) {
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
        // Canonical paths resolve ".", ".." and links before the comparison.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops "/web/rootX" counting as inside "/web/root"; the base
        // itself also counts as inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Reads single bytes until CR (13), reads one more byte taken as LF, and returns the text
     * before CR. Each byte becomes one char, so only single-byte characters come through intact.
     * End of stream or an exception returns "" and drops any partial line.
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

    private void SaveToTmpFile() throws Exception, java.io.IOException {
        // Created in the default temp directory with a ".tmp" suffix because the suffix is null;
        // deleteOnExit removes it at JVM exit if close was never called.
        tmpF = File.createTempFile("~kha", null);
        tmpF.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(tmpF.getPath());

        BASE64Decoder de = new BASE64Decoder();
        //first line data
        byte[] firstLine = de.decodeBuffer(this.FileContentFirstLine);
        fos.write(firstLine, 0, firstLine.length);

        // b collects up to 74000 base64 characters per block; 74000 is a multiple of 4, so a full
        // block without line breaks ends on a whole four-character group.
        byte[] b = new byte[74000];
        byte[] bTmp = new byte[74000];
        int currPos;
        int ireadLen = 74000;
        int wantReadlen = 74000;
        boolean bFoundEof = false;
        //the data after the base64 content is xml data
        String strData = "";
        // Starts the text CreateHtmlXML parses with a declaration and opening root and File1
        // elements, to which everything from the first '<' onward is appended.
        String strData2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><File1>";

        while (ireadLen > 0) {
            currPos = 0;
            wantReadlen = 74000;
            // Fills b until it holds 74000 bytes, the stream ends or '<' appears.
            while (wantReadlen > 0) {
                ireadLen = stream.read(bTmp, 0, wantReadlen);
                if (ireadLen < 0) {
                    break;
                }

                for (int i = 0; i < ireadLen; i++) {
                    // '<' is not a base64 character, so the first one ends the file content; the
                    // bytes from it to the end of this read go to the XML text.
                    if (bTmp[i] == '<') {
                        strData2 += new String(bTmp, i, ireadLen - i);
                        bFoundEof = true;

                        //keep only the bytes before '<'
                        ireadLen = i;
                        break;
                    } else {
                        // Bytes land after those already in b, so several short reads fill one
                        // contiguous block.
                        b[currPos + i] = bTmp[i];
                    }
                }
                // After '<', ireadLen is the count before it, so only base64 bytes are counted; a
                // '<' at index 0 adds nothing.
                currPos += ireadLen;

                if (bFoundEof) {
                    wantReadlen = 0;
                } else {
                    wantReadlen = 74000 - currPos;
                }
            } //while wantReadlen

            // Each block is decoded and written on its own; at end of stream ireadLen is -1 and
            // the outer loop exits after this block.
            strData = new String(b, 0, currPos);

            byte[] bData = de.decodeBuffer(strData);

            //binary data
            fos.write(bData, 0, bData.length);

            if (bFoundEof) {
                break;
            }
            }//while ireadLen

        // The temp file is complete here; what remains of the body is only the form-field XML.
        fos.close();

        //read xml content to strData2
        ireadLen = 74000;
        wantReadlen = 74000;
        // Reads everything left in the body into strData2 through the same buffers, until read
        // returns -1.
        while (ireadLen > 0) {
            currPos = 0;

            wantReadlen = 74000;
            while (wantReadlen > 0) {
                ireadLen = stream.read(bTmp, 0, wantReadlen);
                if (ireadLen < 0) {
                    break;
                }

                for (int i = 0; i < ireadLen; i++) {
                    b[currPos + i] = bTmp[i];
                }

                currPos += ireadLen;
                wantReadlen = 74000 - currPos;
            } //while wantReadlen

            strData = new String(b, 0, currPos);
            strData2 += strData;

            //continue to next read 
            }//while ireadLen

        // Parsed only after the whole body is read, so the stream can be closed afterwards.
        CreateHtmlXML(strData2);

        stream.close();
    }

    private void CreateHtmlXML(String sXml) throws Exception, java.io.IOException {
        try {
            //parse the form field XML
            ByteArrayInputStream xmlStream = new ByteArrayInputStream(sXml.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A DOCTYPE declaration makes parsing fail and entity references are not expanded; any
            // parse exception is caught below and ignored, leaving m_htmldoc null.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();

            m_htmldoc = builder.parse(xmlStream);
            } catch (Exception e) {
        }
    }
}
