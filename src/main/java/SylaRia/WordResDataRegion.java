package SylaRia;

import java.io.IOException;

import javax.servlet.ServletException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import GALDEDEX.FunctionLib;

/**
 * One data region in the outgoing response; each instance adds its own DataRegion element to the
 * shared document.
 */
public class WordResDataRegion {
	//提交时是否需要从页面里上传该数据区。
	protected boolean NeedSubmit;
    // 数据区名称。
	protected String Name;
    //数据内容。
    protected String Value;
	private Element m_xmlroot;
    private Document m_xmldoc;
    private Element m_DataRegion;
    public WordResDataRegion() {
    }
    public WordResDataRegion(Document doc, Element root,String DataRegionName) {
    	Name = DataRegionName;
    	Value = "";
    	NeedSubmit = false;
		m_xmldoc = doc;
		m_xmlroot = root;
		m_DataRegion = m_xmldoc.createElement("DataRegion");
		m_DataRegion.setAttribute("Name", DataRegionName);

		// The element is attached at once, so every region opened shows up in the output even if
		// it is never given a value.
		m_xmlroot.appendChild(m_DataRegion);
	}
    /**
     * 设置该数据区在提交时是否需要上传。
     * @param value true或false
     */
    public void setNeedSubmit(boolean value) {
    	NeedSubmit = value;
    	if (NeedSubmit) {
    		m_DataRegion.setAttribute("NeedSubmit", "true");
    	}else{
    		m_DataRegion.setAttribute("NeedSubmit", "false");
    	}
    }
    /**
     * 判断该数据区在提交时是否需要上传。
     * @return true或false。
     */
    public boolean getNeedSubmit() throws ServletException ,IOException {
    	return NeedSubmit;
    }
    public void setValue(String value) throws Exception,IOException {
    	// An empty value is swapped for "~E$" before encoding, and getValue maps it back to "".
    	if (value.equals("")) {
    		value = "~E$";
    	}
		Value = FunctionLib.BS64Encode_UTF8(value);
		// The text replaces any earlier value, so the element holds only the last one.
		m_DataRegion.setTextContent(Value);
    }
    /**
     * 获取_DataRegion的Value属性值。
     * @return 该_DataRegion的 Value属性值。
     */
    public String getValue() throws ServletException ,IOException {
    	// Before any setValue, Value is "" after the main constructor, which gives "", and null
    	// after the no-arg constructor, which throws.
    	String tmpValue = FunctionLib.BS64Decode_UTF8(Value);
    	if (tmpValue.equals("~E$")) {
    		tmpValue = "";
    	}
    	return tmpValue;
    }
}
