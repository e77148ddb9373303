package com.caltarex.uaprof.wap;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.event.ProxyletContextEvent;

/**
 * Carries a user id, a profile name and a WapProfile. Each stays null until its setter is called,
 * and the setters accept null.
 */
public class WapProfileEvent extends ProxyletContextEvent {

    private String userId;
    private String profileName;
    private WapProfile profile;

    /** Constructor */
    public WapProfileEvent(Object source, ProxyletContext context) {
        super(source, context);
    }

    /** Sets the associated user ID */
    public void setUserId(String id) {
        this.userId = id;
    }

    /** Returns the associated user ID */
    public String getUserId() {
        return userId;
    }
    
    /** Sets the WAP profile name */
    public void setWapProfileName(String profileName) {
        this.profileName = profileName;
    }
  
    /** Returns the WAP profile name */
    public String getWapProfileName() {
        return profileName;
    } 

    /** Sets the Wap profile associated */
    public void setWapProfile(WapProfile profile) {
        this.profile = profile;
    }

    /** Returns the Wap profile associated */
    public WapProfile getWapProfile() {
        return profile;
    }
}
