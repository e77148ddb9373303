/*
 * Holds one user-agent digest: an id, the user-agent strings known to share it, a profile URL,
 * three Accept header values and a map of profile URL to user-agent/profile pairs. For storage the
 * digest is flattened by toArrayList into exactly eight strings in a fixed order, and
 * fromArrayList reads them back from the same slots. encode writes those eight strings as writeUTF
 * records, putting "NULL" in place of null or blank ones; decode reads records until end of data,
 * turns "NULL" back into "", and builds a digest only when exactly eight were read.
 */
package cn.com.norverio.wapgw.uaprof;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class UADigest {
	String id = "";

	/**
	 * Stays null until the first addUA; fromArrayList always replaces it with a new list, even
	 * when slot 1 is empty.
	 */
	ArrayList uas = null;

	String uaprofurl = "";
	
	boolean isReplaceAccept = false;

	String accept = "";

	String acceptCharset = "";

	String acceptEncoding = "";
	
	/**
	 * Keys are profile URL strings and values are NewUAandUAProf objects; serialised into slot 7.
	 */
	HashMap urllist = null;	//save new uas matching same uaprofileurl
	
    public static final String URLLIST_SEPARATOR = "=";

	/**
	 * Marker written by encode for a null or blank slot and turned back into "" by decode, so a
	 * field whose real value is "NULL" also comes back empty.
	 */
	public final static String NULL = "NULL";

	/**
	 * Rejects null, blank and already-present strings, with an exact case-sensitive match, and
	 * returns true only when the UA was appended.
	 */
	public boolean addUA(String ua) {
		if(ua == null || ua.trim().length() == 0) return false;
		if (uas == null)
			uas = new ArrayList();
		if (uas.contains(ua))
			return false;
		uas.add(ua);
		return true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUaprofurl() {
		return uaprofurl;
	}

	public void setUaprofurl(String uaprofurl) {
		this.uaprofurl = uaprofurl;
	}

	public ArrayList getUas() {
		return uas;
	}

	public void setUas(ArrayList uas) {
		this.uas = uas;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public String getAcceptCharset() {
		return acceptCharset;
	}

	public void setAcceptCharset(String acceptCharset) {
		this.acceptCharset = acceptCharset;
	}

	public String getAcceptEncoding() {
		return acceptEncoding;
	}

	public void setAcceptEncoding(String acceptEncoding) {
		this.acceptEncoding = acceptEncoding;
	}

	public boolean isReplaceAccept() {
		return isReplaceAccept;
	}

	public void setReplaceAccept(boolean isReplaceAccept) {
		this.isReplaceAccept = isReplaceAccept;
	}

	
	public HashMap getUrllist() {
		return urllist;
	}

	public void setUrllist(HashMap urllist) {
		this.urllist = urllist;
	}

	//******************serialization stuff*******************************
	public ArrayList toArrayList(){
		// Slot order is fixed and must match fromArrayList: 0 id, 1 UAs joined by newlines, 2
		// profile URL, 3 "true" or "false", 4 to 6 Accept, Accept-Charset and Accept-Encoding, 7
		// URL map lines.
		ArrayList al= new ArrayList();
		
		//add id
		al.add(0, id);
		
		//add uas
		if(uas != null && uas.size() > 0){
			StringBuffer sb = new StringBuffer();
			// Each UA ends with a newline, so a UA that itself contains a newline is read back as
			// several entries.
			for(String ua: (ArrayList<String>)uas){
				sb.append(ua + "\n");				
			}
			
			al.add(1, sb.toString());
		}else{
			al.add(1, "");
		}
		
		//add uaprof url
		al.add(2, uaprofurl);
		
		//add replaceAcept
		al.add(3, String.valueOf(isReplaceAccept));
		
		//add accept
		al.add(4, accept);
		
		//add acceptCharset
		al.add(5, acceptCharset);
		
		//add acceptEncoding
		al.add(6, acceptEncoding);
		
		if (urllist != null && urllist.size() > 0){
			StringBuffer sb = new StringBuffer();
			for(String uaprofKey : (Set<String>)urllist.keySet()){
				NewUAandUAProf newUAandUAProf = (NewUAandUAProf)urllist.get(uaprofKey);
				
				sb.append(uaprofKey + URLLIST_SEPARATOR + newUAandUAProf.toString() + "\n");
			}
			
			al.add(7,sb.toString());
		}else{
			al.add(7,"");
		}
		
		return al;
	}
	
	public boolean fromArrayList(ArrayList al){
		// Only a list of exactly eight entries is applied; any other list returns false and leaves
		// every field as it was.
		if(al != null && al.size() == 8){
			//get id
			id = (String)al.get(0);
			
			//get uas
			uas = new ArrayList();
			String uasStr = (String)al.get(1);
			// Blank lines are skipped, and a read error is swallowed, keeping the UAs read up to
			// that point.
			if(uasStr != null && uasStr.trim().length() > 0){
				BufferedReader reader = new BufferedReader(new StringReader(uasStr));
				try {
					String line = null;
					while ((line = reader.readLine()) != null) {
						if (line.trim().length() == 0)
							continue;
						uas.add(line);
					}
				} catch (EOFException e) {

				} catch (Exception e) {

				}
			}
			
			//get uaprofurl
			uaprofurl = (String)al.get(2);
			
			//get isReplaceAccept
			isReplaceAccept = Boolean.valueOf((String)al.get(3));
			
			//get accept
			accept = (String)al.get(4);
			
			//get acceptCharset
			acceptCharset = (String)al.get(5);
			
			//get acceptEncoding
			acceptEncoding = (String)al.get(6);
			
			//get urllist
			urllist = new HashMap();
			String urlStr = (String)al.get(7);
			if(urlStr != null && urlStr.trim().length() > 0){
				BufferedReader reader = new BufferedReader(new StringReader(urlStr));
				try {
					String line = null;
					while ((line = reader.readLine()) != null) {
						if (line.trim().length() == 0)
							continue;
						
						int index = line.indexOf(URLLIST_SEPARATOR);
						// A line with no "=" is dropped instead of failing the whole map.
						if(index == -1) continue;
						String urlKey = line.substring(0, index);
						String newUAandUAProf = line.substring(index + 1);
						
						NewUAandUAProf n = new NewUAandUAProf();
						// load keeps the default empty strings when the value has no comma.
						n.load(newUAandUAProf);
						
						urllist.put(urlKey, n);
					}
				} catch (EOFException e) {

				} catch (Exception e) {

				}
			}
			
			return true;
		}
		else
			return false;
	}
	//******************serialization stuff*******************************
	
	public static UADigest getUADigest(ArrayList al){
		// Returns null for a missing list or one whose size is not eight; otherwise a new digest
		// filled by fromArrayList.
		if(al == null)
			return null;
		
		if(al.size() != 8)
			return null;
		
		UADigest uad = new UADigest();
		uad.fromArrayList(al);
		
		return uad;
	}
	
    /**
     * Each slot becomes a writeUTF record: a two-byte length followed by modified UTF-8, so an id
     * "7" becomes the bytes 0x00 0x01 '7'. writeUTF throws when a string encodes to more than
     * 65535 bytes, and the catch then makes encode return null.
     */
    public static byte[] encode (UADigest uad) {
		if(uad == null)
			return null;
		
		ArrayList al = uad.toArrayList();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		Iterator it = al.iterator(); 
		try{
			while(it.hasNext()){
				String s = (String)it.next();
				// Whitespace-only strings count as blank too, so they are also written as "NULL"
				// and decoded as "".
				if(s == null || s.trim().length() <= 0)
					dos.writeUTF(UADigest.NULL);
				else
					dos.writeUTF(s);
			}
			
			return baos.toByteArray();
		}catch (Exception e){
			
		}
		
		return null;
	}
	
	/**
	 * A null or empty buffer gives null; reading runs until EOFException, which marks the normal
	 * end, while any other exception discards the list.
	 */
	public static UADigest decode (byte[] buf) {
		if(buf == null || buf.length == 0)
			return null;
		
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bais);
		
		ArrayList al = new ArrayList();
		try{
			while(true){
				String s = dis.readUTF();
				if(UADigest.NULL.equals(s))
					s = "";
				al.add(s);
			}
		}catch (EOFException e){ 
			
		}catch (Exception e){ 
			e.printStackTrace();
			al = null;
		}
		
		// A stream holding more or fewer than eight records yields null rather than a partly
		// filled digest.
		if(al != null && al.size() == 8)
			return getUADigest(al);
		else
			return null;
	}
	
    /**
     * Not static, so each instance belongs to an enclosing UADigest; its text form is ua,uaprof.
     */
    public class NewUAandUAProf {
    	
    	public static final String NEWUA_SEPARATOR = ",";
    	
    	String ua = null;
    	
    	String uaprof = null;
    	
    	public NewUAandUAProf(){
    		ua = "";
    		uaprof = "";
    	}
    	
    	public NewUAandUAProf(String ua, String uaprof){
    		this.ua = ua;
    		this.uaprof = uaprof;
    	}

		/**
		 * Null, empty or comma-free input leaves both fields unchanged.
		 */
		public void load(String uaprof){
			if(uaprof == null || uaprof.length() == 0)
				return;
			
			// a user agent often holds commas, a profile URL seldom: split at the last one
			int index = uaprof.lastIndexOf(NEWUA_SEPARATOR);
			if(index == -1)
				return;
			
			this.ua = uaprof.substring(0, index);
			this.uaprof = uaprof.substring(index + 1);
		}
    	
    	public String toString(){
    		// load reverses this only when uaprof holds no comma, since load splits at the last
    		// one.
    		return ua + NEWUA_SEPARATOR + uaprof;
    	}
    	
		public String getUa() {
			return ua;
		}

		public void setUa(String ua) {
			this.ua = ua;
		}

		public String getUaprof() {
			return uaprof;
		}

		public void setUaprof(String uaprof) {
			this.uaprof = uaprof;
		}
    	
    }
}
