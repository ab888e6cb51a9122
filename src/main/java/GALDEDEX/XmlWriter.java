package GALDEDEX;

import java.io.OutputStream;
import java.nio.charset.Charset;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;

/**
 * Writes a DOM document as XML text to a stream.
 */
public class XmlWriter {
	private OutputStream m_out;

	public XmlWriter(OutputStream out) {
		m_out = out;
	}

	/**
	 * The text is written in the platform default charset, whatever the document's own declaration
	 * says, so ByteArrayOutputStream.toString() reads it back intact; characters that charset
	 * lacks are written as character references.
	 */
	public void print(Document doc) throws Exception {
		// If the DOM implementation lacks Load and Save 3.0, getFeature gives null and the next
		// line throws NullPointerException.
		DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation().getFeature("LS", "3.0");
		LSOutput output = ls.createLSOutput();
		output.setEncoding(Charset.defaultCharset().name());
		output.setByteStream(m_out);
		ls.createLSSerializer().write(doc, output);
	}
}
