/*
 * Reads the posted request body, undoes hiddenFieldEncode, and parses the resulting XML into a
 * DOM. The root's child elements are data regions whose Name attribute is the UTF-8 Base64 of
 * "SOA_" followed by the region name. openDataRegion finds a region by that encoded name and
 * caches it, so repeat calls return the same object. returnOK and showPage print fixed marker
 * comments to the response. The constructor consumes the request body, so it must succeed before
 * any lookup can work.
 */
package SylaRia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import GALDEDEX.FunctionLib;

public class WordRequest {
	private Element m_xmlroot;
	private Document m_xmldoc;
	/**
	 * Regions already returned by openDataRegion; each holds the encoded name in Name, which is
	 * the cache key.
	 */
	private ArrayList<WordReqDataRegion> m_DataRegions = new ArrayList<WordReqDataRegion>();
	private HttpServletRequest m_request;
	private HttpServletResponse m_response;
	public WordRequest() {
	}

	public WordRequest(HttpServletRequest request, HttpServletResponse response) throws Exception,IOException {
		m_request = request;
		m_response = response;
		String reqStr;
		
		reqStr = FunctionLib.getXML(m_request);
		
		// The body arrives in hiddenFieldEncode form, so the byte shift and the Base64 are
		// reversed before the XML can be parsed.
		reqStr = FunctionLib.hiddenFieldDecode(reqStr);
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(reqStr.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 请求内容来自客户端，不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			m_xmldoc = builder.parse(inputStream);
			m_xmlroot = m_xmldoc.getDocumentElement();
		} catch (Exception e) {
			// Any parse failure ends up here, so the caller never gets a partly built
			// request.
			throw new Exception("Failed to  create  ExcelRequest object.");
		}
	}

	public WordReqDataRegion openDataRegion(String DataRegionName)throws IOException ,Exception{
		// Lookups compare encoded strings, so the name must match exactly; "Total" and "total"
		// encode differently and find different regions.
		String EnDataRegionName = FunctionLib.BS64Encode_UTF8(new StringBuffer("SOA_").append(DataRegionName).toString());
		// The cache is checked first, and a name is added only after this check misses, so each
		// name appears at most once.
		for (int i = m_DataRegions.size() - 1; i >= 0; i--) {
			WordReqDataRegion tmpDataRegion = m_DataRegions.get(i);
			if (EnDataRegionName.equals(tmpDataRegion.Name)) {
				return tmpDataRegion;
			}
		}
		// Only direct children of the root are scanned, non-element nodes such as whitespace text
		// are skipped, and the first match in document order wins.
		for (Node DataRegionNode = m_xmlroot.getFirstChild(); DataRegionNode != null; DataRegionNode = DataRegionNode.getNextSibling()) {
			if (DataRegionNode.getNodeType() == Node.ELEMENT_NODE) {
				String tmpDataRegionName = ((Element) DataRegionNode).getAttribute("Name");
				if (EnDataRegionName.equals(tmpDataRegionName)) {
					WordReqDataRegion FDataRegion = new WordReqDataRegion(DataRegionNode, EnDataRegionName);
					// Name is set to the attribute value, which equals the encoded name, so the
					// cache check above matches it next time.
					FDataRegion.Name = tmpDataRegionName;
					m_DataRegions.add(FDataRegion);
					return FDataRegion;
				}
			}
		}
		// Thrown when no child element carries the encoded name; the message explains that only
		// regions opened through WordResponse and actually present in the document can be found.
		throw new Exception(new StringBuffer("openDataRegion() 方法失败。原因：DataRegionName参数指定的 \"").append(DataRegionName).append("\" 数据区不存在。").append("说明：SylaRia.WordRequest 对象中仅包含在 SylaRia.WordResponse 对象中打开并且当前Word中实际存在的数据区。").toString());
	}

	/**
	 * Prints a fixed save-OK marker comment and nothing else into the response body.
	 */
	public void returnOK() throws IOException {
		PrintWriter out = m_response.getWriter();
		out.print("<!--SOAOffice_ServerPage_SaveOK_6E93-->");
	}

	/**
	 * For example, showPage(400, 300) prints <!--SOAOffice_ServerPage_ShowSelf_8EA6_400_300-->;
	 * the sizes are not checked, so any int is written as given.
	 */
	public void showPage(int Width, int Height) throws IOException {
		PrintWriter out = m_response.getWriter();
		out.print(new StringBuffer("<!--SOAOffice_ServerPage_ShowSelf_8EA6_").append(String.valueOf(Width)).append("_").append(String.valueOf(Height)).append("-->").toString());
	}
}
