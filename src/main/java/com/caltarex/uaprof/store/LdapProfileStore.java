/*
 * Keeps device profiles and aliases as entries in an LDAP directory through JNDI, below two
 * organization entries built from the configured root DN. The constructor reads the required
 * settings from the manager, failing on the first missing one, and then connects; connect opens a
 * new DirContext and creates both root entries if they are absent. Each single-entry operation
 * tries once and, on a CommunicationException, reconnects and retries once; other naming errors
 * become ProfileStoreException, while a missing entry yields null or is ignored. A profile entry
 * holds the profile name under attrKey and its text under attrVal; an alias entry holds the alias
 * and the target profile name.
 */
package com.caltarex.uaprof.store;

import alcatel.tess.hometop.gateways.utils.Coder;
import alcatel.tess.hometop.gateways.utils.Hashtable;

import com.caltarex.uaprof.Profile;
import com.caltarex.uaprof.ProfileException;
import com.caltarex.uaprof.ProfileManager;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

public class LdapProfileStore extends ProfileStore implements Ldap {

  /**
   * Prefixed to the configured root DN to form the parent of every profile entry; connect splits
   * it at '=' to give that parent its naming attribute.
   */
  public static final String RDN_PROFILES= "o=profiles";
  public static final String RDN_ALIASES= "o=aliases";
  /**
   * Object class given to the profiles and aliases root entries created in connect, not to the
   * entries stored below them.
   */
  public static final String PROFALIASES_OBJECTCLASS= "organization";

	// ==================================================
	// Attributes

  private String ldapUrl;
  private String ldapAdminDn;
  private String ldapAdminPass;
  private String profilesRoot;
  private String aliasesRoot;
	private String profileClass;
	/**
	 * Attribute naming each entry: it is the RDN attribute in every DN built here and the
	 * attribute the load filter tests for presence.
	 */
	private String attrKey;
	/**
	 * Attribute carrying the payload: the profile's text for profile entries, the target profile
	 * name for alias entries.
	 */
	private String attrVal;
  /**
   * Shared by every operation and replaced wholesale by each connect, so no method may keep its
   * own reference across a reconnect.
   */
  private DirContext ctx;
  /**
   * Subtree scope, set in connect and used by both searches in loadAllProfiles.
   */
  private SearchControls constraints;
  /**
   * Factory class of the JDK's bundled LDAP provider, passed to JNDI as the initial context
   * factory.
   */
  private static final String INIT_CTX= "com.sun.jndi.ldap.LdapCtxFactory";
  /**
   * Supplies the configuration values and turns stored profile text back into Profile objects.
   */
  private ProfileManager mngr;


	// ==================================================
	// Constructor

  public LdapProfileStore (ProfileManager mngr) throws ProfileStoreException {
    this.mngr= mngr;

		// url of the ldap server
    this.ldapUrl= mngr.getConfig("prof.store.ldap.url");
    // Each required setting is checked in turn, and the first missing one throws before any
    // connection is tried.
    if (ldapUrl==null)
      throw new ProfileStoreException("missing parameter prof.store.ldap.url");

		// dn of the ldap administrator
    this.ldapAdminDn=
        mngr.getConfig("prof.store.ldap.adminDn");
    if (ldapAdminDn==null)
      throw new ProfileStoreException("missing parameter prof.store.ldap.adminDn");

		// password of the administrator
    this.ldapAdminPass=
        mngr.getConfig("prof.store.ldap.adminPass");
    if (ldapAdminPass==null)
      throw new ProfileStoreException("missing parameter prof.store.ldap.adminPass");

		// objectClass under which the profiles are stored
    this.profileClass=mngr.getConfig("prof.store.ldap.objectClass");
    if (profileClass==null)
      throw new ProfileStoreException("missing parameter prof.store.ldap.objectClass");

		// key for storing a profile's name in the ldap server
    this.attrKey= mngr.getConfig("prof.store.ldap.attrKey");
    if (attrKey==null)
      throw new ProfileStoreException("missing parameter prof.store.ldap.attrKey");

		// key for storing a profile's data in the ldap server
    this.attrVal= mngr.getConfig("prof.store.ldap.attrVal");
    if (attrVal==null)
      throw new ProfileStoreException("missing parameter prof.store.ldap.attrVal");

    // Example: rootDN "dc=example" gives profilesRoot "o=profiles,dc=example" and aliasesRoot
    // "o=aliases,dc=example".
    String rootDN= mngr.getConfig("prof.store.ldap.rootDN");
    if (rootDN==null)
      throw new ProfileStoreException("missing parameter prof.store.ldap.rootDN");

    // setup profiles' rdn
    this.profilesRoot= RDN_PROFILES+","+rootDN;

    // setup aliases' rdn
    this.aliasesRoot= RDN_ALIASES+","+rootDN;

    // Connecting comes last because connect reads the URL, credentials and both roots set above.
    try {
      connect();
    } catch (NamingException ne) {
      throw new ProfileStoreException("Could not connect to ldap", ne);
    }
	}

	// ==================================================
	// ProfileStore implementation

  public Profile getProfile (String profileName) throws ProfileException,
      ProfileStoreException {
    Attributes attrs= null;
    String dn= makeProfileDN(profileName);
    try {

      try {
        // A CommunicationException means the connection was lost: connect replaces ctx and the
        // call runs once more, and a second failure reaches the NamingException handler below.
        attrs= ctx.getAttributes(dn);
      }
      catch (CommunicationException ce) {
        connect();
        attrs= ctx.getAttributes(dn);
      }

			// no attributes: returns null
      if (attrs==null)
        return null;

      // A missing entry, missing attributes and a missing data attribute all give the same null
      // result.
      Attribute attr= attrs.get(attrVal);

			// attribute not found: returns null
      if (attr==null)
        return null;

			// return the found profile
      String profileData= attr.get().toString();
      // A ProfileException thrown while parsing the stored text is not caught here and reaches the
      // caller as is.
      return mngr.makeProfile(profileData, profileName);
    }

    // not found: returns null
    catch (NameNotFoundException nnfe) {
      return null;
    }
    catch (NamingException ne) {
      throw new ProfileStoreException("could not fetch profile from ldap server", ne);
    }
  }

  /**
   * Writing replaces any entry already stored under the same name (see doAddProfile), with the
   * same single reconnect-and-retry as the lookups.
   */
  public void addProfile (Profile profile) throws ProfileStoreException {
    try {
      try {
        doAddProfile(profile);
      }
      catch (CommunicationException ce) {
        connect();
        doAddProfile(profile);
      }
    } catch (NamingException ne) {
      throw new ProfileStoreException("could not store profile "+profile.getProfileName()+" in ldap", ne);
    }
  }

  public void removeProfile (Profile profile) throws ProfileStoreException {
    try {
      String dn= makeProfileDN(profile.getProfileName());
      try {
        ctx.destroySubcontext(dn);
      }
      catch (CommunicationException ce) {
        connect();
        ctx.destroySubcontext(dn);
      }
    }

    // not found: silent
    catch (NameNotFoundException nnfe) {
      // Removing a profile that is not stored is not an error.
      return;
    }
    catch (NamingException ne) {
      throw new ProfileStoreException("could not store profile in ldap", ne);
    }
  }

  /**
   * Returns the stored profile name the alias points to, not a Profile; the caller resolves it
   * with getProfile.
   */
  public String getAlias (String alias) throws ProfileStoreException {
    Attributes attrs= null;
    String dn= makeAliasDN(alias);
    try {
      try {
        attrs= ctx.getAttributes(dn);
      }
      catch (CommunicationException ce) {
        connect();
        attrs= ctx.getAttributes(dn);
      }

      if (attrs==null)
        return null;

      Attribute attr= attrs.get(attrVal);
      if (attr==null)
        return null;
      // return the found profile name
      return attr.get().toString();
    }

    // not found: returns null
    catch (NameNotFoundException nnfe) {
      return null;
    }
    catch (NamingException ne) {
      throw new ProfileStoreException("could not fetch alias "+alias+" from ldap server", ne);
    }
  }

  public void addAlias (String alias, Profile profile) throws ProfileStoreException {
    try {
      try {
        // The alias entry stores only the profile's name, so the profile itself must be stored
        // separately.
        doAddAlias(alias, profile);
      }
      catch (CommunicationException ce) {
        connect();
        doAddAlias(alias, profile);
      }
    } catch (NamingException ne) {
      throw new ProfileStoreException("could not store alias "+alias+" in ldap", ne);

    }
  }

  public void removeAlias (String alias) throws ProfileStoreException {
    try {
      String dn= makeAliasDN(alias);

      try {
        ctx.destroySubcontext(dn);
      }
      catch (CommunicationException ce) {
        connect();
        ctx.destroySubcontext(dn);
      }
    }

    // not found: silent
    catch (NameNotFoundException nnfe) {
      return;
    }
    catch (NamingException ne) {
      throw new ProfileStoreException("could not store profile in ldap", ne);
    }
  }

  /**
   * ctx.list returns only the direct children of each root, and getNameInNamespace gives their
   * full DNs; the two root entries themselves remain.
   */
  public void removeAllProfiles () throws ProfileStoreException {
    try {

      // remove all profiles: a DN takes no wildcard, so each entry below the root is removed
      NamingEnumeration list= ctx.list(profilesRoot);
      while (list.hasMore())
        ctx.destroySubcontext(((NameClassPair) list.next()).getNameInNamespace());

      // remove all aliases
      list= ctx.list(aliasesRoot);
      while (list.hasMore())
        ctx.destroySubcontext(((NameClassPair) list.next()).getNameInNamespace());
    }

    // not found: silent
    catch (NameNotFoundException nnfe) {
      // A missing root ends the method here, so when the profiles root is absent the alias loop is
      // not reached.
      return;
    }
    catch (NamingException ne) {
      throw new ProfileStoreException("could not store profile in ldap", ne);
    }
  }

  public void loadAllProfiles (Hashtable profiles, Hashtable aliases)
      throws ProfileStoreException, ProfileException {
    // Both tables are emptied first, so they end up holding only what the directory returns.
    profiles.clear();
    aliases.clear();
    NamingEnumeration list;
    try {
      String key;
      String val;

      // load profiles
      String filterProfiles= makeFilter("*");
      // The filter is "(attrKey=*)", a presence test, so with subtree scope it matches every entry
      // under the root that carries the key attribute.
      list= ctx.search(profilesRoot, filterProfiles, constraints);
      while (list!=null&&list.hasMore()) {

        SearchResult res= (SearchResult) list.next();
        Attributes attrs= res.getAttributes();
        // Entries without the key or data attribute are skipped rather than failing the whole
        // load.
        if (attrs==null)
          continue;

        Attribute attrKeyName= attrs.get(attrKey);
        if (attrKeyName==null)
          continue;

        Attribute attrKeyValue= attrs.get(attrVal);
        if (attrKeyValue==null)
          continue;

        // extract the profile key
        key= attrKeyName.get().toString();

        // extract the profile data
        val= attrKeyValue.get().toString();

        // create the profile
        Profile prof= mngr.makeProfile(val, key);
        // Keyed by the name the parsed profile reports, not by the stored key attribute.
        profiles.put(prof.getProfileName(), prof);
      }

      // load aliases
      String filterAliases= makeFilter("*");
      list= ctx.search(aliasesRoot, filterAliases, constraints);
      while (list!=null&&list.hasMore()) {

        SearchResult res= (SearchResult) list.next();
        Attributes attrs= res.getAttributes();
        if (attrs==null)
          continue;

        Attribute attrKeyName= attrs.get(attrKey);
        if (attrKeyName==null)
          continue;

        Attribute attrKeyValue= attrs.get(attrVal);
        if (attrKeyValue==null)
          continue;

        // extract the key
        key= attrKeyName.get().toString();

        // extract the value
        val= attrKeyValue.get().toString();

        // store the alias
        aliases.put(key, val);
      }
    }

    catch (NamingException ne) {
      // A naming failure leaves both tables empty rather than half filled; a ProfileException from
      // makeProfile is not caught here and leaves what was loaded so far.
      profiles.clear();
      aliases.clear();
      throw new ProfileStoreException("could not load profiles from ldap server", ne);

    }
  }

  /**
   * Errors while closing are swallowed, so connect can call this before replacing ctx whatever
   * state the old context is in.
   */
  public void close () {
    try {
      if (ctx!=null)
        ctx.close();
    } catch (Throwable t) {
    }
  }

	// ==================================================
	// Private Methods

  private void doAddProfile (Profile profile) throws NamingException {
    String dn= makeProfileDN(profile.getProfileName());

    // Every profile entry is given the configured object class, which must allow both attrKey and
    // attrVal.
    Attribute obcl= new BasicAttribute("objectclass");
    obcl.add(profileClass);

    Attributes attrs= new BasicAttributes();
    attrs.put(obcl);
    attrs.put(attrKey, profile.getProfileName());
    attrs.put(attrVal, profile.toString());

    // An existing entry is deleted and created again, so an add also serves as an update; the
    // context returned by createSubcontext is closed at once because it is not needed.
    try {
      ctx.createSubcontext(dn, attrs).close();
    } catch (NameAlreadyBoundException nabe) {
      ctx.destroySubcontext(dn);
      ctx.createSubcontext(dn, attrs).close();
    }
  }

  private void doAddAlias (String alias, Profile profile) throws NamingException {
    String dn= makeAliasDN(alias);

    Attribute obcl= new BasicAttribute("objectclass");
    obcl.add(profileClass);

    Attributes attrs= new BasicAttributes();
    attrs.put(obcl);
    // An alias entry has the same shape as a profile entry but carries the profile's name instead
    // of its text.
    attrs.put(attrKey, alias);
    attrs.put(attrVal, profile.getProfileName());

    try {
      ctx.createSubcontext(dn, attrs).close();
    } catch (NameAlreadyBoundException nabe) {
      ctx.destroySubcontext(dn);
      ctx.createSubcontext(dn, attrs).close();
    }
  }

  /**
   * Example: attrKey "cn" and name "*" give "(cn=*)".
   */
  private String makeFilter (String name) {
    StringBuffer filter= new StringBuffer();
    filter.append("(");
    filter.append(attrKey);
    filter.append("=");
    filter.append(name);
    filter.append(")");
    return filter.toString();
  }

  /**
   * Example: attrKey "cn" and name "foo" give "cn=" + Coder.uuencode("foo") +
   * ",o=profiles,<rootDN>", the encoded name escaped as a DN value. Add, get and remove all build
   * the DN here, so they always agree.
   */
  private String makeProfileDN (String name) {
    StringBuffer dn= new StringBuffer();
    dn.append(attrKey);
    dn.append("=");
    dn.append(Rdn.escapeValue(Coder.uuencode(name)));
    dn.append(",");
    dn.append(profilesRoot);
    return dn.toString();
  }

  /**
   * Same layout as makeProfileDN but under aliasesRoot, so an alias and a profile with the same
   * name never share a DN.
   */
  private String makeAliasDN (String name) {
    StringBuffer dn= new StringBuffer();
    dn.append(attrKey);
    dn.append("=");
    dn.append(Rdn.escapeValue(Coder.uuencode(name)));
    dn.append(",");
    dn.append(aliasesRoot);
    return dn.toString();
  }

  private void connect () throws NamingException {
    java.util.Hashtable env= new java.util.Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, INIT_CTX);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.PROVIDER_URL, ldapUrl);
    // The constructor already rejects null credentials, so both are always set here.
    if (this.ldapAdminDn!=null)
      env.put(Context.SECURITY_PRINCIPAL, ldapAdminDn);
    if (this.ldapAdminPass!=null)
      env.put(Context.SECURITY_CREDENTIALS, ldapAdminPass);

    // create the initial context, in place of the one a reconnect leaves
    close();
    ctx= new InitialDirContext(env);

    // prepare the search controls
    constraints= new SearchControls();
    // Subtree scope lets the load searches reach entries at any depth below each root.
    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

    // create profiles root
    try {
      BasicAttribute objectclass= new BasicAttribute("objectclass");
      objectclass.add(PROFALIASES_OBJECTCLASS);
      BasicAttributes orgAttrs= new BasicAttributes();
      orgAttrs.put(objectclass);
      // Example: "o=profiles" splits at index 1 into attribute "o" and value "profiles", which the
      // new entry must carry as its naming attribute.
      int equalPos= RDN_PROFILES.indexOf("=");
      orgAttrs.put(RDN_PROFILES.substring(0, equalPos), RDN_PROFILES.substring(equalPos+1));
      // An existing root, left by an earlier connect or another process, raises
      // NameAlreadyBoundException, which is ignored.
      ctx.createSubcontext(profilesRoot, orgAttrs).close();
    } catch (NameAlreadyBoundException nabe) {
    }

    // create the aliases root
    try {
      BasicAttribute objectclass= new BasicAttribute("objectclass");
      objectclass.add(PROFALIASES_OBJECTCLASS);
      BasicAttributes orgAttrs= new BasicAttributes();
      orgAttrs.put(objectclass);
      int equalPos= RDN_ALIASES.indexOf("=");
      orgAttrs.put(RDN_ALIASES.substring(0, equalPos), RDN_ALIASES.substring(equalPos+1));
      ctx.createSubcontext(aliasesRoot, orgAttrs).close();
    } catch (NameAlreadyBoundException nabe) {
    }
  }

}
