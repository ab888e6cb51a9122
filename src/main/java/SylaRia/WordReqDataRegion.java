package SylaRia;

import java.io.IOException;

import javax.servlet.ServletException;

import org.w3c.dom.Node;

import GALDEDEX.FunctionLib;

/**
 * One data region of a submitted Word page, the counterpart of WordResDataRegion.
 */
public class WordReqDataRegion {
    // 数据区名称。
	protected String Name;
    //数据内容。
    protected String Value;
    public WordReqDataRegion(Node DataRegionNode, String DataRegionName) {
    	Name = DataRegionName;
    	Value = DataRegionNode.getTextContent();
    }
    /**
     * 获取_DataRegion的Value属性值。
     * @return 该_DataRegion的 Value属性值。
     */
    public String getValue() throws ServletException ,IOException {
    	String tmpValue = FunctionLib.BS64Decode_UTF8(Value);
    	// A decoded "~E$" is the marker sent for an empty value, so it reads back as ""; a real
    	// value of exactly "~E$" reads back empty too.
    	if (tmpValue.equals("~E$")) {
    		tmpValue = "";
    	}
    	return tmpValue;
    }
}
