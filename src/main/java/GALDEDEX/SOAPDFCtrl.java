/*
 * Builds a small XML control document under a SOAPDFCtrl root and writes it to the HTTP response
 * as a hidden input named __VIEWSTATEPCTRL, whose value is the XML in hiddenFieldEncode form. The
 * response-taking constructor sets the defaults and parses the empty root. Callers then set the
 * public Server, ServerPort, Titlebar and Menubar fields, which are read only when webOpen runs.
 * webOpen appends the option elements and a WebOpen element, then serializes, encodes and prints
 * the document; it works once per instance.
 */
package GALDEDEX;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPDFCtrl {
public String Server;
public String ServerPort;
public boolean Titlebar;
public boolean Menubar;
private String m_DataSourceStr;
private Document m_xmldoc;
private Element m_xmlroot;
private HttpServletResponse m_Response;
/**
 * Starts true only in the response-taking constructor and is cleared by the first webOpen, so a
 * second call prints nothing and appends no second set of elements.
 */
private boolean m_bCanUse;

/**
 * m_bCanUse keeps its default of false here, so webOpen on an instance built this way returns at
 * once without touching the null document or response.
 */
public SOAPDFCtrl() throws IOException {
}

public SOAPDFCtrl(HttpServletResponse response) throws IOException {
	m_Response = response;
	Server = "";
	ServerPort = "";
	Menubar = true;
	Titlebar = true;
	m_bCanUse = true;
	m_DataSourceStr = "";
	try {
		String initStr = "<?xml version=\"1.0\" encoding=\"GB2312\"?><SOAPDFCtrl></SOAPDFCtrl>";
		ByteArrayInputStream inputStream = new ByteArrayInputStream(initStr.getBytes());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		m_xmldoc = builder.parse(inputStream);
		m_xmlroot = m_xmldoc.getDocumentElement();
	} catch (Exception e) {
	}
}

public void webOpen(String Document) throws Exception, IOException {
	if (!m_bCanUse) {
		return;
	}
	m_bCanUse = false;
	// Runs before WebOpen is appended, so the option elements come ahead of it in the serialized
	// XML.
	BeforeOutPut();
	Element eWebOpen = m_xmldoc.createElement("WebOpen");
	eWebOpen.setAttribute("FileName", Document);
	m_xmlroot.appendChild(eWebOpen);
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	XmlWriter xw = new XmlWriter(os);
	xw.print(m_xmldoc);
	String responseXML = os.toString();
	responseXML = new StringBuffer("<input type=\"hidden\" name=\"__VIEWSTATEPCTRL\" value=\"").append(FunctionLib.hiddenFieldEncode(responseXML)).append("\" />").toString();
	PrintWriter out = m_Response.getWriter();
	// When m_DataSourceStr holds markup, it is printed ahead of the hidden field.
	if (m_DataSourceStr != "") {
		out.print(m_DataSourceStr);
	}
	out.print(responseXML);
}

/**
 * Writes only the values that differ from the defaults, so with an empty Server and ServerPort and
 * both bars true the root holds just WebOpen; for example, Titlebar set to false adds
 * <Titlebar>0</Titlebar>.
 */
private void BeforeOutPut() throws Exception {
	if (!"".equals(Server)) {
		Element eServer = m_xmldoc.createElement("Server");
		eServer.appendChild(m_xmldoc.createTextNode(Server));
		m_xmlroot.appendChild(eServer);
	}
	if (!"".equals(ServerPort)) {
		Element eServerPort = m_xmldoc.createElement("ServerPort");
		eServerPort.appendChild(m_xmldoc.createTextNode(ServerPort));
		m_xmlroot.appendChild(eServerPort);
	}
	if (!Titlebar) {
		Element eTitlebar = m_xmldoc.createElement("Titlebar");
		eTitlebar.appendChild(m_xmldoc.createTextNode("0"));
		m_xmlroot.appendChild(eTitlebar);
	}
	if (!Menubar) {
		Element eMenubar = m_xmldoc.createElement("Menubar");
		eMenubar.appendChild(m_xmldoc.createTextNode("0"));
		m_xmlroot.appendChild(eMenubar);
	}
}
}
