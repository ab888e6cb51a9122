package example;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import GALDEDEX.SOAPDFCtrl;
import SylaRia.SaveDocObj;
import SylaRia.SaveHtmlObj;
import SylaRia.WordRequest;
import SylaRia.WordResponse;

/**
 * The host's part, as a web application does it: embedded Tomcat on 127.0.0.1 serving the web root
 * under /demo, and one servlet that calls each job of the library as a user's page would.
 * Usage: ExampleHost [port] [web root].
 */
public class ExampleHost extends HttpServlet {

    public static void main(String[] args) throws Exception {
        // The port defaults to 8080; port 0, as the tests pass it, makes Tomcat pick a free port.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File webRoot = new File(args.length > 1 ? args[1] : "target/webroot");
        // The save jobs write under SampleFile, so it is made up front.
        new File(webRoot, "SampleFile").mkdirs();
        Tomcat tomcat = start(port, webRoot);
        // getLocalPort reports the port actually bound, which differs from the argument when that
        // is 0.
        System.out.println("Serving http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/demo/ from " + webRoot);
        // Blocks the main thread until the server is shut down.
        tomcat.getServer().await();
    }

    public static Tomcat start(int port, File webRoot) throws Exception {
        Tomcat tomcat = new Tomcat();
        // Tomcat's work files go to a fresh temporary directory rather than into the web root.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // The context's document base is the web root, so the save jobs' real paths resolve inside
        // it.
        Context context = tomcat.addContext("/demo", webRoot.getAbsolutePath());
        Tomcat.addServlet(context, "jobs", new ExampleHost());
        context.addServletMappingDecoded("/*", "jobs");
        tomcat.start();
        return tomcat;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // The type is set before any writer is taken, so the writers encode in UTF-8.
        res.setContentType("text/html; charset=UTF-8");
        try {
            // String.valueOf turns a missing path into the text null, which falls to the 404
            // branch, whereas switching on a null String would throw.
            switch (String.valueOf(req.getPathInfo())) {
            case "/pdf": // ?file=&server=&port=&titlebar=0&menubar=0
                SOAPDFCtrl pdf = new SOAPDFCtrl(res);
                // Missing server or port become empty strings.
                pdf.Server = valueOf(req.getParameter("server"));
                pdf.ServerPort = valueOf(req.getParameter("port"));
                // The title bar and menu bar stay on unless the parameter is exactly 0.
                pdf.Titlebar = !"0".equals(req.getParameter("titlebar"));
                pdf.Menubar = !"0".equals(req.getParameter("menubar"));
                pdf.webOpen(req.getParameter("file"));
                break;
            case "/word-out": // ?define=&caption=…&region=&value=…&submit=&formMode=1&noDoubleClick=1&noRightClick=1
                WordResponse word = new WordResponse();
                String[] defines = values(req, "define"), captions = values(req, "caption");
                // Definitions and captions pair by index, so a define without a matching caption
                // throws ArrayIndexOutOfBoundsException, which reaches the caller as a
                // ServletException.
                for (int i = 0; i < defines.length; i++) {
                    word.defineDataRegion(defines[i], captions[i]);
                }
                String[] regions = values(req, "region"), regionValues = values(req, "value");
                // Regions pair with values by index; naming a region twice opens the same region,
                // so its last value is kept.
                for (int i = 0; i < regions.length; i++) {
                    word.openDataRegion(regions[i]).setValue(regionValues[i]);
                }
                for (String name : values(req, "submit")) {
                    word.openDataRegion(name).setNeedSubmit(true);
                }
                // Each flag is true only when its parameter is exactly 1.
                word.FormMode = "1".equals(req.getParameter("formMode"));
                word.DisableWindowDoubleClick = "1".equals(req.getParameter("noDoubleClick"));
                word.DisableWindowRightClick = "1".equals(req.getParameter("noRightClick"));
                res.getWriter().print(word.FillData());
                break;
            case "/word-back": // POST the control's body, ?region=…
                WordRequest back = new WordRequest(req, res);
                PrintWriter out = res.getWriter();
                for (String name : values(req, "region")) {
                    // Prints one name=value line per requested region, then returnOK adds the
                    // marker after them.
                    out.println(name + "=" + back.openDataRegion(name).getValue());
                }
                back.returnOK();
                break;
            case "/save-doc": // POST the control's body, ?field=
                SaveDocObj doc = new SaveDocObj(req, res);
                try {
                    // The file is saved before the field is printed, so a refused save prints
                    // nothing and never reaches returnOK.
                    doc.saveToFile();
                    res.getWriter().println(doc.RequestFormField(req.getParameter("field")));
                    doc.returnOK();
                } finally {
                    // close runs in finally, whether the save, the field lookup or returnOK fails.
                    doc.close();
                }
                break;
            case "/save-html": // POST the control's body
                SaveHtmlObj html = new SaveHtmlObj(req, res);
                html.saveToFile();
                html.returnOK();
                break;
            default:
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception e) {
            // Checked and unchecked failures alike reach the container as a ServletException that
            // keeps the original message and cause.
            throw new ServletException(e.getMessage(), e);
        }
    }

    private static String valueOf(String parameter) {
        // Turns a missing parameter into an empty string.
        return parameter == null ? "" : parameter;
    }

    private static String[] values(HttpServletRequest req, String name) {
        String[] values = req.getParameterValues(name);
        // An empty array makes the loops that use it run zero times.
        return values == null ? new String[0] : values;
    }
}
