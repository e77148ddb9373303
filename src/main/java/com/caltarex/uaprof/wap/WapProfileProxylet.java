/*
 * Resolves the device profile of each HTTP request passing through the proxy and rewrites request
 * headers from it. accept looks for a profile URL in the profile headers or the User-Agent and
 * picks a return code. doRequestHeaders then looks the profile up in WapProfileManager and may
 * fetch and parse a remote profile. It also records User-Agent aliases and per-subscriber profile
 * names, stores the result in session attributes, and sets Accept headers from the profile digest.
 * Configuration read in init and refreshed by configEvent decides whether to fetch, whether to
 * provision, and which headers carry the profile URL.
 */
package com.caltarex.uaprof.wap;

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

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class WapProfileProxylet implements StreamedHttpRequestProxylet, ProxyletConfigListener, Monitorable {
  /** Request flag indicating that the user agent uaprof has been resolved. */
  public static final Integer WAP_PROFILE_RESOLVED = new Integer(512);
  /** Request attribute containing the uaprof ({@link WapProfile}). */
  public static final Integer WAP_PROFILE_ATTR = new Integer(256);

  /**
   * Value stored under WAP_PROFILE_RESOLVED once doRequestHeaders has run; accept only tests it
   * for non-null.
   */
  protected static final Integer RESOLVED = new Integer(1);

  public static final int VERSION = 256;

  public static final String DO_PROV = "prof.prov";
  public static final String DO_GET = "prof.get";
  public static final String PROFILE_HEADER = "prof.header";
  public static final String PROFILE_HEADER_CCPP = "ccpp";

  /**
   * The manager is built through the overridable getWapProfileManager, and the user manager wraps
   * it, so both share one profile store. Any UAProfException from either is logged and rethrown as
   * ProxyletException. Because parseHeaderConfig is called with throwException true, a malformed
   * prof.header value fails init instead of being logged.
   */
  public void init(ProxyletConfig conf) throws ProxyletException {
    context = conf.getProxyletContext();

    info = getClass().getName();
    try {
      wapProfileManager = getWapProfileManager(conf);
      userManager = new UserManager(wapProfileManager);
    } catch (UAProfException e) {
      context.warn("could not initialize uaprof", e);
      throw new ProxyletException("could not initialize uaprof repository: " + e.getMessage());
    }

    doGet = conf.getBooleanParameter(DO_GET);
    doProv = conf.getBooleanParameter(DO_PROV);
    parseHeaderConfig(conf, true);
    conf.registerProxyletConfigListener(this);
    blackList = new StringCaseHashtable();
  }

  protected WapProfileManager getWapProfileManager(ProxyletConfig conf) throws ProfileStoreException {
    return new WapProfileManager(conf);
  }

  public String getProxyletInfo() {
    return info;
  }

  public void destroy() {
    wapProfileManager.close();
    userManager.close();
  }

  /**
   * Only the parameters reported as changed are re-read, and the current value is the default when
   * a boolean parameter is absent. Header parsing runs with throwException false, so bad values
   * are logged and never thrown here.
   */
  public void configEvent(ProxyletConfigEvent e) {
    String[] params = e.getChangedParameters();
    ProxyletConfig newConf = e.getProxyletConfig();
    for (int i = 0; i < params.length; i++) {
      if (params[i].equals(DO_GET)) {
        doGet = newConf.getBooleanParameter(DO_GET, doGet);
      }
      else if (params[i].equals(DO_PROV)) {
        doProv = newConf.getBooleanParameter(DO_PROV, doProv);
      }
      else if (params[i].equals(PROFILE_HEADER)) {
        try {
          parseHeaderConfig(newConf, false);
        } catch (ProxyletException ex) {
          // Does not happen as we don't rethrow exception
        }
      }
    }
  }

  /**
   * Returns 0 when the request was already resolved or carries neither a profile URL nor a
   * User-Agent. Otherwise it returns 5 when provisioning is on or a fetch may be needed, and 1
   * when fetching is off or the profile is already known.
   */
  public int accept(HttpRequestProlog pro, HttpHeaders hdrs) {
    HttpSessionFacade session = (HttpSessionFacade) pro.getSession();

    // Don't analyse the same request twice
    if (session.getAttribute(WAP_PROFILE_RESOLVED, false) != null) {
      // Once doRequestHeaders has resolved the request, only the x-wap-profile header is rewritten
      // to the stored profile name; an existing value is removed first so exactly one remains.
      WapProfile profile = (WapProfile) session.getAttribute(WAP_PROFILE_ATTR);
      if (profile != null) {
        // re-add the wap profile header
        if (hdrs.getHeader(HEADER_PROFILE_X) != null) {
          hdrs.removeHeader(HEADER_PROFILE_X);
        }
        hdrs.setHeader(HEADER_PROFILE_X, profile.getProfileName());
      }
      return 0;
    }

    String profUrl = getProfileHeader(hdrs);
    if (profUrl == null) {
      profUrl = hdrs.getHeader(HEADER_UA);
    }
    if (profUrl == null) {
      return 0;
    }
    if (doProv)
      return 5;
    if (!doGet)
      return 1;
    if (wapProfileManager.isKnownProfile(profUrl))
      return 1;
    return 5;
  }

  /**
   * When no profile header is present, the User-Agent string itself becomes the lookup key, and
   * fromUA blocks any remote fetch for it. The resolved flag is always set at the end, even when
   * no profile was found, so accept skips the request afterwards.
   */
  public int doRequestHeaders(HttpRequestProlog pro, HttpHeaders hdrs) {
    HttpSession session = pro.getSession();

    String profUrl;
    boolean fromUA = false;

    String headerVal = getProfileHeader(hdrs);

    if (headerVal != null) {
      profUrl = headerVal.trim();
      // If the header value is a quoted string; get the URI inside the quotes
      if (profUrl.length() >= 2 && profUrl.charAt(0) == '"') {
        profUrl = profUrl.substring(1, profUrl.length() - 1);
      }
    } else {
      profUrl = hdrs.getHeader(HEADER_UA);
      fromUA = true;
    }
     
    String digest = wapProfileManager.getProfileDigest(profUrl);
    WapProfile profile = new WapProfile(profUrl);
    if (digest == null) {
      if (doGet && !fromUA) {
        try {
          if (context.isDebugEnabled())
            context.debug("Trying to get remote uaprof: " + profUrl);

          // The black list is shared across requests, so reads and writes lock on it. Example: a
          // URL listed at time t and requested again at t plus 3,600,000 ms is refused. At t plus
          // 90,000,000 ms, past the 86,400,000 ms limit, it is removed and fetched again.
          synchronized (blackList) {
            Long ts = (Long) blackList.getObject(profUrl);
            if (ts != null) {
              // a day, in milliseconds; not a ProfileException, whose handler would black-list
              // the URL anew
              if ((System.currentTimeMillis() - ts.longValue()) < 86400L * 1000) {
                throw new UAProfException("Black listed profile not fetch (url=" + profUrl + ")");
              } else {
                blackList.removeObject(profUrl);
              }
            }
          }
          
          HttpClient hc = HttpClientFactory.newHttpClient(profUrl);
          int code = hc.doGET();
          // The loop runs at most five times (max_redirect counts 5 down to 1), so at most six
          // GETs are made. A chain still answering 302 after that falls through to the non-200
          // branch below.
          if (code == 302) {
            int max_redirect = 5;
            while (max_redirect-- > 0) {
              String newUrl = (String) hc.getHeaders().get("Location");
              if (newUrl == null)
                break;
              hc = HttpClientFactory.newHttpClient(newUrl);
              code = hc.doGET();
              if (code != 302)
                break;
            }
          }
          if (code == 200) {
            profile = wapProfileManager.makeWapProfile(new ByteArrayInputStream(hc.getResponse()), profUrl);
            // The requesting User-Agent becomes an alias of the new profile unless that User-Agent
            // is already registered. This lets later requests without a profile header resolve
            // from the User-Agent alone.
            wapProfileManager.addProfile(profile);
            String ua = hdrs.getHeader(HEADER_UA);
            if (ua != null) {
              if (wapProfileManager.isKnownProfile(ua)) {
                context.log("Problem while adding new Profile (profile:" + profUrl + " , ua:" + ua
                    + ") : the user-agent alias is already registered !");
              } else {
                if (context.isDebugEnabled())
                  context.debug("Adding user-agent (" + ua + ") as profile alias for (" + profUrl + ")");
                wapProfileManager.addAlias(ua, profile);
              }
            }
          } else {
            profile = null;
            // The URL is recorded as an error profile in the manager. Unlike syntax errors, it is
            // not placed on the time-limited black list.
            wapProfileManager.addErrorProfile(profUrl);
            if (context.isDebugEnabled())
              context.debug("Remote uaprof (" + profUrl + ") failed, return code:" + code);
          }
        } /* end try */
        catch (ProfileException pe) {
          profile = null;
          if (context.isDebugEnabled())
            context.debug("Remote uaprof (" + profUrl + ") contains invalid syntax", pe);
          synchronized (blackList) {
            // Syntax errors are black-listed with the current time in milliseconds; other
            // exceptions are only logged.
            blackList.putObject(profUrl, new Long(System.currentTimeMillis()));
          }
        } catch (Exception e) {
          profile = null;
          if (context.isDebugEnabled())
            context.debug("Remote uaprof (" + profUrl + ") failed", e);
        }
      }
    } else {
      // the stored profile behind the digest; an error digest has none
      try {
        profile = wapProfileManager.getWapProfile(profUrl);
      } catch (ProfileException pe) {
        profile = null;
      }
      String ua = hdrs.getHeader(HEADER_UA);
      if (ua != null && profile != null && !wapProfileManager.isKnownProfile(ua)) {
      	try {
      		wapProfileManager.addAlias(ua, profile);
      	}
      	catch (ProfileException pe) {
          context.warn("Could not save alias " + ua + " for profile " +profile.getProfileName());
        }
        if (context.isDebugEnabled())
          context.debug("Adding user-agent (" + ua + ") as profile alias for (" + profUrl + ")");
      }
    }

    if (doProv) {
      // The profile URL is saved against the session's remote id only when that id is non-empty.
      // Failures are logged and do not stop header rewriting.
      String msisdn = session.getRemoteId();
      if (msisdn != null && msisdn.length() != 0) {
        try {
          userManager.setUserProfileName(msisdn, profUrl);
          if (context.isDebugEnabled())
            context.log("Updated user profile (" + msisdn + " , " + profUrl + ")");
        } catch (UserManagerException ex) {
          context.log("Could not update user profile (" + msisdn + " , " + profUrl + ")", ex);
        }
      }
    }

    if (profile != null) {
      session.setAttribute(WAP_PROFILE_ATTR, profile);
    }
    session.setAttribute(WAP_PROFILE_RESOLVED, RESOLVED);

    updateUAProfHeader(profUrl, hdrs);
    return 10000;
  }

  public void doRequestBody(HttpBody body, boolean wasResponse) {
  }

  /**
   * The digest holds three values separated by "|": Accept, Accept-Charset and Accept-Encoding.
   * Example: "text/html|utf-8|gzip" sets all three. StringTokenizer skips empty tokens, so
   * "text/html||gzip" yields only two tokens and no header is changed.
   */
  protected void updateUAProfHeader(String profileUrl, HttpHeaders hdrs) {
    String digest = wapProfileManager.getProfileDigest(profileUrl);
    if (  digest != null && !digest.equalsIgnoreCase("||")){
      String[] digestValues = new String[3];
      StringTokenizer st = new StringTokenizer(digest, VALUE_SEPARATOR);
      int num = 0;
      while (st.hasMoreTokens())
        digestValues[num++] = st.nextToken();
      
      if (digestValues != null && num > 2){ 
        hdrs.setHeader("Accept", digestValues[0]);
        hdrs.setHeader("Accept-Charset", digestValues[1]);
        hdrs.setHeader("Accept-Encoding", digestValues[2]);    
      }
    }
  }

  /**
   * Shared empty array returned by getCounters for every call.
   */
  private static final int[] NO_COUNTERS = new int[0];

  /**
   * Return the counters of this object.
   * 
   * @return an empty array
   */
  public int[] getCounters() {
    return NO_COUNTERS;
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  // ======================================================== PROTECTED

  protected ProxyletContext context;

  protected String info;

  protected WapProfileManager wapProfileManager;

  protected UserManager userManager;

  protected boolean doGet;

  protected boolean doProv;

  /**
   * Custom header name from prof.header, or null; getRawProfileHeader checks it before the
   * standard headers.
   */
  protected String customHeaderProfile = null;

  /**
   * When false, only customHeaderProfile is consulted and the standard profile headers are
   * ignored.
   */
  protected boolean useCcppProfile;

  protected static final String HEADER_PROFILE = "profile";

  protected static final String HEADER_PROFILE_HYPHEN = "-profile";

  protected static final String HEADER_PROFILE_X = "x-wap-profile";

  protected static final String HEADER_UA = "User-Agent";
  
  protected static final String VALUE_SEPARATOR = "|";
	 
  /**
   * Maps a profile URL to the time in milliseconds when its content failed to parse. Every access
   * locks on the table itself.
   */
  protected StringCaseHashtable blackList;

  /**
   * Examples: null, empty or "ccpp" selects the standard headers only. "X-Prof" selects that
   * header alone. "X-Prof, ccpp" selects it first and then the standard ones. In the default case,
   * with more than two tokens, neither field is changed when no exception is thrown.
   */
  protected void parseHeaderConfig(ProxyletConfig conf, boolean throwException) throws ProxyletException {
    String param = conf.getStringParameter(PROFILE_HEADER, null);
    if (param == null || param.length() == 0 || param.equalsIgnoreCase("ccpp")) {
      customHeaderProfile = null;
      useCcppProfile = true;
    } else {
      StringTokenizer st = new StringTokenizer(param, ",");
      switch (st.countTokens()) {
        case 1:
          customHeaderProfile = st.nextToken().trim();
          useCcppProfile = false;
          break;
        case 2:
          customHeaderProfile = st.nextToken().trim();
          String next = st.nextToken().trim();
          if (next.equalsIgnoreCase("ccpp")) {
            useCcppProfile = true;
          } else {
            if (throwException)
              throw new ProxyletException("Invalid Profile Header value: " + param);
            context.log("Invalid Profile Header value (" + param + ")");
            useCcppProfile = true;
          }
          break;
        default:
          if (throwException)
            throw new ProxyletException("Invalid Profile Header value: " + param);
          context.log("Invalid Profile Header value: " + param);
          break;
      }
    }
  }

  protected String getProfileHeader(HttpHeaders hdrs) {
    String headerVal = getRawProfileHeader(hdrs);
    if (headerVal == null)
      return null;
    int comma = headerVal.indexOf(',');
    String profileHeader = (comma == -1) ? headerVal : headerVal.substring(0, comma).trim();
    if (profileHeader.length() >= 2 &&
        ((profileHeader.charAt(0) == '"') || (profileHeader.charAt(0) == '\'')))
      profileHeader = profileHeader.substring(1, profileHeader.length() - 1);
    if (!profileHeader.startsWith("http"))
      profileHeader = "http://" + profileHeader;
    return profileHeader;
  }

  /**
   * Lookup order is the custom header, then "profile", then x-wap-profile. After those it takes
   * the first header in enumeration order whose name starts with a character at or below '9' and
   * ends with "-profile". If none match, it returns null.
   */
  protected String getRawProfileHeader(HttpHeaders hdrs) {
    if (customHeaderProfile != null) {
      String headerVal = hdrs.getHeader(customHeaderProfile);
      if (headerVal != null)
        return headerVal;
    }
    
    if (!useCcppProfile) {
      return null;
    }

    String headerVal = hdrs.getHeader(HEADER_PROFILE);
    if (headerVal != null) {
      return headerVal;
    }

    headerVal = hdrs.getHeader(HEADER_PROFILE_X);
    if (headerVal != null) {
      return headerVal;
    }

    Enumeration e = hdrs.getHeaderNames();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      if (key.charAt(0) <= '9' && key.toLowerCase().endsWith(HEADER_PROFILE_HYPHEN)) {
        headerVal = hdrs.getHeader(key);
        break;
      }
    }
    return headerVal;
  }
  
  /**
   * Every command event flushes the manager cache, whatever the event contains.
   */
  public void commandEvent(CommandEvent event) {
    if (context.isDebugEnabled()) {
      context.debug("Flush profiles manager cache");
    }
    wapProfileManager.flushCache();
  }
}
