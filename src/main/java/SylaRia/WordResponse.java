/*
 * Collects region definitions, data regions and window options in a WordResponse XML document and
 * renders it as an encoded hidden input. defineDataRegion and openDataRegion append children to
 * the root as they are called, so the output order follows the order of the calls. Region names
 * are stored as the UTF-8 Base64 of "SOA_" followed by the name, which is the same form
 * WordRequest looks up. FillData applies the three public flags as root attributes, serializes the
 * document, and wraps it in hiddenFieldEncode form.
 */
package SylaRia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import GALDEDEX.FunctionLib;
import GALDEDEX.XmlWriter;

public class WordResponse {
	private Element m_xmlroot;
	private Document m_xmldoc;
	/**
	 * Holds one WordResDataRegion per encoded name, so reopening a name does not add a second
	 * DataRegion element.
	 */
	private ArrayList<WordResDataRegion> m_DataRegions = new ArrayList<WordResDataRegion>();
	public boolean DisableWindowDoubleClick;
	public boolean DisableWindowRightClick;
	public boolean FormMode;

	public WordResponse() throws Exception, IOException {
		DisableWindowDoubleClick = false;
		DisableWindowRightClick = false;
		FormMode = false;
		try {
			String initStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WordResponse></WordResponse>";
			ByteArrayInputStream inputStream = new ByteArrayInputStream(initStr.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			m_xmldoc = builder.parse(inputStream);
			m_xmlroot = m_xmldoc.getDocumentElement();
		} catch (Exception e) {
			// A parse failure of the fixed root is rethrown with a generic message, and the
			// original cause is not kept.
			throw new Exception("Failed to create ExcelResponse Object.");
		}
	}

	/**
	 * Each call appends a new DefineDataRegion element without checking for duplicates, so
	 * defining one name twice gives two elements; the caption is encoded without the "SOA_"
	 * prefix.
	 */
	public void defineDataRegion(String Name, String Caption) throws Exception, IOException {
		String EnDataRegionName = FunctionLib.BS64Encode_UTF8(new StringBuffer("SOA_").append(Name).toString());
		String EnDataRegionCaption = FunctionLib.BS64Encode_UTF8(Caption);
		Element XMLDefDataRegionNode = m_xmldoc.createElement("DefineDataRegion");
		XMLDefDataRegionNode.setAttribute("Caption", EnDataRegionCaption);
		XMLDefDataRegionNode.setAttribute("Name", EnDataRegionName);
		m_xmlroot.appendChild(XMLDefDataRegionNode);
	}

	public WordResDataRegion openDataRegion(String DataRegionName) throws Exception, IOException {
		WordResDataRegion FDataRegion;
		String EnDataRegionName = FunctionLib.BS64Encode_UTF8(new StringBuffer("SOA_").append(DataRegionName).toString());
		for (int i = m_DataRegions.size() - 1; i >= 0; i--) {
			FDataRegion = m_DataRegions.get(i);
			if (EnDataRegionName.equals(FDataRegion.Name)) {
				return FDataRegion;
			}
		}
		// On a cache miss, the WordResDataRegion constructor itself appends the DataRegion element
		// to the root.
		FDataRegion = new WordResDataRegion(m_xmldoc, m_xmlroot, EnDataRegionName);
		m_DataRegions.add(FDataRegion);
		return FDataRegion;
	}

	/**
	 * Flags are written only when true, so a false flag leaves no attribute; set them before
	 * calling this, since the attributes are added at this point and stay on the document. Unlike
	 * SOAPDFCtrl.webOpen, this returns the markup to the caller instead of printing it.
	 */
	public String FillData() throws Exception, IOException {
		if (DisableWindowDoubleClick) {
			m_xmlroot.setAttribute("DisableWindowDoubleClick", "true");
		}
		if (DisableWindowRightClick) {
			m_xmlroot.setAttribute("DisableWindowRightClick", "true");
		}
		if (FormMode) {
			m_xmlroot.setAttribute("FormMode", "true");
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XmlWriter xw = new XmlWriter(os);
		xw.print(m_xmldoc);
		// XmlWriter writes in the platform default charset, which this reads back.
		String responseXML = os.toString();

		// The input is named __VIEWSTATEFDOC, and its value has no line breaks because
		// hiddenFieldEncode drops CR and LF.
		responseXML = new StringBuffer("<input type=\"hidden\" name=\"__VIEWSTATEFDOC\" value=\"").append(FunctionLib.hiddenFieldEncode(responseXML)).append("\" />").toString();
		return responseXML;
	}
}
