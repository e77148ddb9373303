/*
 * Resolves the WAP user-agent profile for each HTTP session once and stores it in session
 * attributes. accept decides from the session and headers whether the request needs work;
 * doRequestHeaders then looks up a digest id by User-Agent and then by profile URL, and when none
 * is found and fetching is on, downloads the profile over HTTP, following 302 redirects and
 * black-listing URLs whose content fails to parse. It can also record the subscriber's profile URL
 * and then maps the profile URL and every known UA to the digest id for later lookups. The
 * parameters prof.get, prof.prov and prof.header set the fetch flag, the provisioning flag and
 * which request headers carry the profile; configEvent reapplies them when they change.
 */
package cn.com.norverio.wapgw.uaprof;

import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.utils.StringCaseHashtable;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpClient;
import com.caltarex.proxylet.http.HttpClientFactory;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpSession;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitorable;
import com.caltarex.uaprof.ProfileException;
import com.caltarex.uaprof.UAProfException;
import com.caltarex.uaprof.store.ProfileStoreException;
import com.caltarex.uaprof.user.UserManager;
import com.caltarex.uaprof.user.UserManagerException;
import com.caltarex.uaprof.wap.WapProfile;
import com.caltarex.uaprof.wap.WapProfileManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class WapProfileProxylet implements StreamedHttpRequestProxylet, ProxyletConfigListener, Monitorable {

	// Version
	public static final int VERSION = 0x0100;

	public static final String DO_PROV = "prof.prov";

	public static final String DO_GET = "prof.get";
	
	public static final String PROFILE_HEADER = "prof.header";
	
	public static final String PROFILE_HEADER_CCPP = "ccpp";

	/**
	 * VERSION is 0x0100, so the profile key is 256 and the resolved-flag key below is 512.
	 */
	public static final Integer WAP_PROFILE_ATTR = new Integer(VERSION);

	public static final Integer WAP_PROFILE_RESOLVED = new Integer(VERSION * 2);

	public static final String WAP_UADIGEST_ATTR = "WAP_UADIGEST_ATTR";

	/**
	 * Marker stored under WAP_PROFILE_RESOLVED once a session has been processed.
	 */
	protected static final Integer RESOLVED = new Integer(1);

	protected static final String HEADER_PROFILE = "profile";

	protected static final String HEADER_PROFILE_HYPHEN = "-profile";

	protected static final String HEADER_PROFILE_X = "x-wap-profile";

	protected static final String HEADER_UA = "User-Agent";
	
	protected static final String VALUE_SEPARATOR = "|";

	protected ProxyletContext context;

	protected String info;

	protected WapProfileManager wapProfileManager;

	protected UserManager userManager;

	protected boolean doGet;

	protected boolean doProv;
	
	/**
	 * Header name from prof.header, or null; read by getRawProfileHeader before the standard
	 * headers.
	 */
	protected String customHeaderProfile = null;
	
	/**
	 * When false, only the custom header is consulted.
	 */
	protected boolean useCcppProfile;
	
	/**
	 * Maps a profile URL to the time in milliseconds its content failed to parse; requests share
	 * it, so every access synchronises on it.
	 */
	protected StringCaseHashtable blackList;

	/**
	 * The manager is built first because UserManager is created from it; a failure there is logged
	 * and turned into a ProxyletException, which aborts init.
	 */
	public void init(ProxyletConfig config) throws ProxyletException {
		this.context = config.getProxyletContext();
		info = getClass().getName();
		try {
			wapProfileManager = getWapProfileManager(config);
			userManager = new UserManager(wapProfileManager);
		} catch (UAProfException e) {
			context.warn("could not initialize uaprof", e);
			throw new ProxyletException("could not initialize uaprof repository: " + e.getMessage());
		}
		doGet = config.getBooleanParameter(DO_GET);
		doProv = config.getBooleanParameter(DO_PROV);
		// At init an invalid prof.header throws, while later reloads only log.
		parseHeaderConfig(config, true);
		config.registerProxyletConfigListener(this);
		blackList = new StringCaseHashtable();
	}

	/**
	 * Subclasses can override this to supply a different manager; init calls it once.
	 */
	protected WapProfileManager getWapProfileManager(ProxyletConfig config) throws ProfileStoreException {
		return new WapProfileManager(config);
	}
	
	public String getProxyletInfo() {
		return info;
	}

	public void destroy() {
		wapProfileManager.close();
		userManager.close();
	}

	/**
	 * Only the parameters named as changed are reread, using the current values as defaults.
	 */
	public void configEvent(ProxyletConfigEvent event) {
		String[] changed = event.getChangedParameters();
		ProxyletConfig config = event.getProxyletConfig();
		for (int i = 0; i < changed.length; i++) {
			if (changed[i].equals(DO_GET))
				doGet = config.getBooleanParameter(DO_GET, doGet);
			else if (changed[i].equals(DO_PROV))
				doProv = config.getBooleanParameter(DO_PROV, doProv);
			else if (changed[i].equals(PROFILE_HEADER)) {
				try {
					// With initTime false parseHeaderConfig logs instead of throwing; an invalid
					// value with the wrong count leaves the previous header settings in place.
					parseHeaderConfig(config, false);
				}
				catch (ProxyletException e) {}
			}
		}
	}

	/**
	 * Returns 0 for an already resolved session, after setting x-wap-profile to the stored
	 * profile's name, or when neither a profile header nor a User-Agent is present. Otherwise it
	 * returns 5 when provisioning is on, 1 when fetching is off or the name is already known, and
	 * 5 in the remaining case.
	 */
	public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
		HttpSessionFacade session = (HttpSessionFacade) prolog.getSession();
		if (session.getAttribute(WAP_PROFILE_RESOLVED, false) != null) {
			WapProfile wapProf = (WapProfile) session.getAttribute(WAP_PROFILE_ATTR);
			if (wapProf != null) {
				// register in HTTP header
				if (headers.getHeader(HEADER_PROFILE_X) != null)
					headers.removeHeader(HEADER_PROFILE_X);
				headers.setHeader(HEADER_PROFILE_X, wapProf.getProfileName());
			}
			// already resolved
			return 0;
		}
		String profileName = getProfileHeader(headers);
		// With no profile header the User-Agent string is what isKnownProfile is asked about.
		if (profileName == null)
			profileName = headers.getHeader(HEADER_UA);
		if (profileName == null)
			return 0;
		if (doProv)
			return 5;
		if (!doGet)
			return 1;
		if (wapProfileManager.isKnownProfile(profileName))
			return 1;
		// Check for GET or PROV
		return 5;
	}

	/**
	 * Always returns 10000; every outcome is recorded through session attributes and the manager.
	 */
	public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers) {
		HttpSession session = prolog.getSession();

		boolean hasUA = false;
		boolean hasUAProf = false;
		String ua = null;
		String uaprofurl = null;
		
		WapProfile wapProf = null;
		String userAgent = headers.getHeader(HEADER_UA);
		if (userAgent != null && userAgent.trim().length() > 0) {
			hasUA = true;
			ua = userAgent;
		}

		String profileName = getProfileHeader(headers);
		if (profileName != null && profileName.trim().length() > 0) {
			hasUAProf = true;
			wapProf = new WapProfile(profileName);
			
			//get uaprof url
			uaprofurl = profileName.trim();
			
			//remove "" if needed
			if(uaprofurl.length() >= 2){
				if(uaprofurl.charAt(0) == '"')
					uaprofurl = uaprofurl.substring(1, uaprofurl.length() - 1);
			}
		}
		
		if(context.isDebugEnabled()){
			context.debug("hasUA: " + hasUA);
			context.debug("hasUAProfile: " + hasUAProf);
			context.debug(HEADER_UA + ": " + userAgent);
			context.debug("X-Wap-Profile: " + uaprofurl);
		}
		
		UADigest uad = null;
		String uadigestid = null;		
		
		//get uadigestid based on ua
		if(hasUA)
			uadigestid = wapProfileManager.getUADigestID(ua);
		//get uadigestid based on uaprofurl
		if(uadigestid == null || uadigestid.trim().length() == 0)
			if(hasUAProf)
				uadigestid = wapProfileManager.getUADigestID(uaprofurl);
		
		if(context.isDebugEnabled())
			context.debug("uadigestid: " + uadigestid);

		//get uaditest based on uadigestid
		if(uadigestid != null)
			uad = wapProfileManager.getUADigest(uadigestid);
		else{
			//get uaprof from remote uaprof url link
			if (doGet && hasUAProf) {
				try {
					
					if(context.isDebugEnabled())
						context.debug("Trying to get remote uaprof: " + uaprofurl); 
					
					// The lock covers only the check and removal, not the download, so two
					// requests may fetch the same URL at the same time.
					synchronized(blackList) {
						Long bl = (Long)blackList.getObject(uaprofurl);
						if (bl != null) {
							// a day, in milliseconds; not a ProfileException, whose handler would
							// black-list the URL anew
							if (System.currentTimeMillis()-bl.longValue() < 86400L * 1000)
								throw new UAProfException("Black listed profile not fetch (url="+uaprofurl+")");
							else
								blackList.removeObject(uaprofurl);
						}
					}
					
					// After a first 302, up to five more GETs follow the Location header; a chain
					// still ending in 302, or any other status such as 301, ends as a failure
					// because only 200 is accepted.
					HttpClient client = HttpClientFactory.newHttpClient(uaprofurl);
					int statusCode = client.doGET();
					if (statusCode == 302) {
						for (int redirCount=0; redirCount<5; redirCount++) {
							String location = (String)client.getHeaders().get("Location");
							if (location == null)
								break;
							// use new client to get redirected url
							client = HttpClientFactory.newHttpClient(location);
							statusCode = client.doGET();
							if (statusCode != 302)
								break;
						}
					}
					if (statusCode != 200) {
						wapProf = null;
						if(context.isDebugEnabled())
							context.debug("Remote uaprof ("+uaprofurl+") failed, return code:" + statusCode); 
					}
					else {
						// The body is parsed into a profile named by the URL and added to the
						// manager; the digest id taken from it is the one the mappings below use.
						wapProf = wapProfileManager.makeWapProfile(new ByteArrayInputStream(client.getResponse()), uaprofurl);
						wapProfileManager.addProfile(wapProf);
						
						//add UADigest(ua+uaprofurl)
						uad = wapProfileManager.getUADigestFromWapProfile(wapProf);
						uadigestid = uad.getId();
					}
				}
				catch (ProfileException pe) {
					wapProf = null;
					if(context.isDebugEnabled()){
						context.debug("Remote uaprof ("+uaprofurl+") contains invalid syntax",pe);
					}
					synchronized(blackList) {
						blackList.putObject(uaprofurl, new Long(System.currentTimeMillis()));
					}
				}
				catch (Exception e) {
					wapProf = null;
					if(context.isDebugEnabled())
						context.debug("Remote uaprof ("+uaprofurl+") failed",e);
				}
			}
		}
		
		// UAProf provisioning
		if (doProv) {
			// The subscriber comes from the session's remote id, and uaprofurl is passed even when
			// it is null because no profile header was present.
			String subscid = session.getRemoteId();
			if (subscid != null && subscid.length() != 0) {
				try {
					userManager.setUserProfileName(subscid, uaprofurl);
					if (context.isDebugEnabled())
						context.log("Updated user profile (" + subscid + " , " + uaprofurl + ")");
				}
				catch (UserManagerException e) {
					context.log("Could not update user profile (" + subscid + " , " + uaprofurl + ")", e);
				}
			}
		}
		
		// Session attributes
		if (wapProf != null)
			session.setAttribute(WAP_PROFILE_ATTR, wapProf);
		// Set even when nothing was resolved, so accept returns 0 for later requests in this
		// session and the fetch is not repeated.
		session.setAttribute(WAP_PROFILE_RESOLVED, RESOLVED);
		
		if(uad != null) {
			if(context.isDebugEnabled()){
				context.debug("uadigest.getuas: " + uad.getUas());
				context.debug("uadigest.getAccept(): " + uad.getAccept());
				context.debug("uadigest.getAcceptCharset(): " + uad.getAcceptCharset());
				context.debug("uadigest.getAcceptEncoding(): " + uad.getAcceptEncoding());
			}
			
			// Maps the profile URL and every UA of the digest to its id so later lookups by either
			// find it; a ProfileException stops the remaining mappings and skips saving the
			// digest.
			try{
				//add UA
				if(hasUA)
					uad.addUA(ua);
				
				//add uaprofile url
				if(hasUAProf) {			
					uad.setUaprofurl(uaprofurl);
					if(context.isDebugEnabled())
						context.debug("wapProfileManager.addUADigestID: uaprof=" + uaprofurl + "||uadigestid=" + uadigestid);
					wapProfileManager.addUADigestID(uaprofurl, uadigestid);
				}
				ArrayList uas = uad.getUas();
				
				for(int i = 0; i < uas.size(); i++){
					if(context.isDebugEnabled())
						context.debug("wapProfileManager.addUADigestID: ua=" + uas.get(i) + "||uadigestid=" + uadigestid);
					wapProfileManager.addUADigestID((String)uas.get(i), uadigestid);
				}
				
				//save uad
				wapProfileManager.addUADigest(uad);
			}catch(ProfileException e){
				//do nothing
			}
			
			session.setAttribute(WAP_UADIGEST_ATTR, uad);
		}

		return 10000;
	}
	
	public void doRequestBody(HttpBody body, boolean last) {
		// ignore
	}

	/**
	 * The stored digest has the form accept|charset|encoding, for example "text/html|utf-8|gzip",
	 * which sets all three headers. StringTokenizer drops empty fields, so "a||c" yields two
	 * tokens and nothing is set; all three must be non-empty.
	 */
	protected void updateUAProfHeader(String uadigestid, HttpHeaders headers) {
		String uaprofileDigest = wapProfileManager.getProfileDigest(uadigestid);
		if(uaprofileDigest != null && (!uaprofileDigest.equalsIgnoreCase("||"))){ // match empty uaprofile headers digest
			String[] values = new String[3];
			StringTokenizer st = new StringTokenizer(uaprofileDigest, VALUE_SEPARATOR);
			int i = 0;
			while(st.hasMoreTokens())
				values[i++] = st.nextToken();
			
			if(values != null && i > 2){
				headers.setHeader("Accept", values[0]);
				headers.setHeader("Accept-Charset", values[1]);
				headers.setHeader("Accept-Encoding", values[2]);
			}
		}
	}
	
	/**
	 * Accepted forms: absent, empty or "ccpp" uses the standard headers only; "X-Prof" uses only
	 * that header; "X-Prof,ccpp" tries that header first, then the standard ones. Any other value
	 * throws at init and is logged later; a bad second token still sets both fields, while a bad
	 * count leaves them as they were.
	 */
	protected void parseHeaderConfig(ProxyletConfig config, boolean initTime) throws ProxyletException {
		String profileHeaderConfig = config.getStringParameter(PROFILE_HEADER, null);
		if ((profileHeaderConfig == null) || (profileHeaderConfig.length() == 0) || profileHeaderConfig.equalsIgnoreCase(PROFILE_HEADER_CCPP)) {
			customHeaderProfile = null;
			useCcppProfile = true;
			return;
		}
		StringTokenizer st = new StringTokenizer(profileHeaderConfig, ",");
		switch (st.countTokens()) {
			case 1:
				customHeaderProfile = st.nextToken().trim();
				useCcppProfile = false;
				break;
			case 2:
				customHeaderProfile = st.nextToken().trim();
				if (!st.nextToken().trim().equalsIgnoreCase(PROFILE_HEADER_CCPP)) {
					if (initTime)
						throw new ProxyletException("Invalid Profile Header value: " + profileHeaderConfig);
					else
						context.log("Invalid Profile Header value (" + profileHeaderConfig + ")");
				}
				useCcppProfile = true;
				break;
			default:
				if (initTime)
					throw new ProxyletException("Invalid Profile Header value: " + profileHeaderConfig);
				else
					context.log("Invalid Profile Header value: " + profileHeaderConfig);
		}
	}
	
	protected String getProfileHeader(HttpHeaders headers) {
		String rawProfile = getRawProfileHeader(headers);
		if (rawProfile == null)
			return null;
		int comma = rawProfile.indexOf(',');
		String value = comma == -1 ? rawProfile : rawProfile.substring(0,comma).trim();
		if (value.length() >= 2)
			if ((value.charAt(0) == '"') || (value.charAt(0) == '\''))
				value = value.substring(1, value.length()-1);
		if (!value.startsWith("http"))
			value = "http://" + value;
		return value;
	}
	
	/**
	 * Search order is the custom header, then "profile", then "x-wap-profile", then the first
	 * header whose name starts with a character up to '9' and ends with "-profile" in any case,
	 * such as "19-Profile".
	 */
	protected String getRawProfileHeader(HttpHeaders headers) {
		if (customHeaderProfile != null) {
			String custom = headers.getHeader(customHeaderProfile);
			if (custom != null)
				return custom;
		}
		if (!useCcppProfile)
			return null;
		
		// search for "profile" header
		String headerValue = headers.getHeader(HEADER_PROFILE);
		if (headerValue != null)
			return headerValue;

		// no "profile" : search for "x-wap-profile" header
		headerValue = headers.getHeader(HEADER_PROFILE_X);
		if (headerValue != null)
			return headerValue;

		String profileHeaderName = null;
		for (Enumeration matchingHeaders = headers.getHeaderNames(); matchingHeaders.hasMoreElements();) {
			String curHeaderName = (String) matchingHeaders.nextElement();
			if ((curHeaderName.charAt(0) <= '9') && (curHeaderName.toLowerCase().endsWith(HEADER_PROFILE_HYPHEN))) {
				profileHeaderName = curHeaderName;
				break;
			}
		}
		if (profileHeaderName != null)
			return headers.getHeader(profileHeaderName);
		return null;
	}
	
	// Counters
	private static final int[] counters = new int[] {
	};

	/**
	 * Returns a shared empty array, so no counters are reported.
	 */
	public int[] getCounters() {
		return counters;
	}

	public int getMajorVersion() {
		return 0x01;
	}

	public int getMinorVersion() {
		return 0x00;
	}

	/**
	 * Every command event flushes the manager cache, whatever its content.
	 */
	public void commandEvent(CommandEvent event) {
		if (this.context.isDebugEnabled())
			this.context.debug("Flush profiles manager cache");
		wapProfileManager.flushCache();
	}

}
