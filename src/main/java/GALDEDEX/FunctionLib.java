package GALDEDEX;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

@SuppressWarnings("restriction")
public class FunctionLib {
    /**
     * Output may contain line breaks after every 76 characters, as this encoder adds them.
     */
    public static String BS64Encode_UTF8(String strSource) throws ServletException,IOException{
    	BASE64Encoder enc = new BASE64Encoder();
    	String EnStr = enc.encode(strSource.getBytes("UTF-8"));
    	return EnStr;
    }

    public static String BS64Decode_UTF8(String strBS64) throws ServletException,IOException{
    	BASE64Decoder de = new BASE64Decoder();
    	byte[] bData = de.decodeBuffer(strBS64);
    	String DeStr = new  String(bData,0,bData.length, "UTF-8");
    	return DeStr;
    }

    public static String BS64Encode(String strSource) throws ServletException,IOException{
    	BASE64Encoder enc = new BASE64Encoder();
    	String EnStr = enc.encode(strSource.getBytes());
    	return EnStr;
    }

    public static String BS64Decode(String strBS64) throws ServletException,IOException{
    	BASE64Decoder de = new BASE64Decoder();
    	byte[] bData = de.decodeBuffer(strBS64);
    	String DeStr = new  String(bData,0,bData.length);
    	return DeStr;
    }

    /**
     * Line breaks are dropped and the bytes are shifted by -2 at even positions and +2 at odd
     * ones. Positions count the output, so the dropped bytes are not counted.
     */
    public static String hiddenFieldEncode(String strXML) throws Exception,IOException {
		BASE64Encoder enc = new BASE64Encoder();
		String strEnXML = enc.encode(strXML.getBytes());
		byte[] b = strEnXML.getBytes();
		strEnXML = "";
		// Building the string one char at a time is quadratic in input length.
		for (int i = 0; i < b.length; i++) {
			if (b[i] != 13 && b[i] != 10) {
				if (strEnXML.length() % 2 == 0){
					strEnXML += (char) (b[i] - 2);
				}else{
					strEnXML += (char) (b[i] + 2);
				}
			}
		}
		return strEnXML;
	}

	/**
	 * Reverses hiddenFieldEncode. The position parity here counts the input as given, which is
	 * the encoder's output.
	 */
	public static String hiddenFieldDecode(String strXML) throws Exception,IOException {
		String strDeXML = "";
		byte[] b = strXML.getBytes();
		for (int i = 0; i < b.length; i++) {
			if (b[i] != 13 && b[i] != 10) {
				if (i % 2 == 0){
					b[i] = (byte) (b[i] + 2);
				}else{
					b[i] = (byte) (b[i] - 2);
				}
			}
		}
		try {
			BASE64Decoder dec = new BASE64Decoder();
			byte[] bb = dec.decodeBuffer(new String(b));
			strDeXML = new String(bb);
		} catch (Exception e) {
			throw new Exception("ExcelRequest failed to decode  HiddenField.");
		}
		return strDeXML;
	}
	/**
	 * Removes CR/LF characters, and spaces between tags.
	 */
	public static String deleteReturn(String strXML) throws Exception,IOException {
		// Bytes are cast one by one to chars, so multi-byte characters come out broken.
		byte[] b = strXML.getBytes();
		String sXML = "";
		boolean st = false;
		try {
			for(int i = 0;i < b.length;i++){
				// st is true between '>' and the next '<', and only there are spaces removed.
				if (!st) {//标签内部
					if (b[i] != 13 && b[i] != 10){
						sXML = sXML + (char)b[i];
					}
					if (b[i] == '>') {
						st = true;
					}
				}else {
					if (b[i] != 13 && b[i] != 10) {
						if(b[i] != ' ')
							sXML += (char)b[i];
					}
					if (b[i] == '<'){
						st = false;
					}
				}
			}
		} catch (Exception e) {
			throw new Exception("ExcelRequest failed to deleteReturn");
		}
		return sXML;
	}

	/**
	 * Returns the posted request body as text.
	 */
	public static String getXML(HttpServletRequest request) throws IOException {
		return new String(request.getInputStream().readAllBytes());
	}

	/**
	 * Copies the file sSrcPath to sDestPath, replacing a file that is there.
	 */
	public static void copyFile(String sSrcPath, String sDestPath) throws IOException {
		Files.copy(Paths.get(sSrcPath), Paths.get(sDestPath), StandardCopyOption.REPLACE_EXISTING);
	}
}
