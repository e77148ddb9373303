/*
 * Maps user names to profile names in LDAP, one entry per user below "o=users" plus the configured
 * root DN. It follows the same pattern as the profile store: the constructor checks each required
 * setting and connects, connect makes a new context and the users root, and get, set and remove
 * reconnect and retry once after a CommunicationException. The four public methods that use the
 * connection are synchronized, so they do not run at the same time on one instance. Setting a null
 * profile name deletes the user's entry.
 */
package com.caltarex.uaprof.store;

import alcatel.tess.hometop.gateways.utils.Coder;

import com.caltarex.uaprof.ProfileManager;

import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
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

public class LdapUserStore extends UserStore implements Ldap {

  /**
   * Prefixed to the configured root DN to form the parent of every user entry; connect splits it
   * at '=' for that parent's naming attribute.
   */
  public static final String RDN_USERS= "o=users";
  public static final String USERS_OBJECTCLASS= "organization";

	// ==================================================
	// Attributes

  private String ldapUrl;
  private String ldapAdminDn;
  private String ldapAdminPass;
  private String usersRoot;
	private String usersClass;
	private String attrKey;
	private String attrVal;
  /**
   * Replaced by each connect; read only inside the synchronized methods and close.
   */
  private DirContext ctx;
  private SearchControls constraints;
  private static final String INIT_CTX= "com.sun.jndi.ldap.LdapCtxFactory";


	// ==================================================
	// Constructor

  public LdapUserStore (ProfileManager mngr) throws UserStoreException {
    // The superclass receives the manager first; the settings below use the same keys as the
    // profile store, so both stores share one server and root.
    super(mngr);
    this.ldapUrl= mngr.getConfig("prof.store.ldap.url");

    if (ldapUrl==null)
      throw new UserStoreException("missing parameter prof.store.ldap.url");

    // dn of the ldap administrator
    this.ldapAdminDn=
        mngr.getConfig("prof.store.ldap.adminDn");
    if (ldapAdminDn==null)
      throw new UserStoreException("missing parameter prof.store.ldap.adminDn");

    // password of the administrator
    this.ldapAdminPass=
        mngr.getConfig("prof.store.ldap.adminPass");
    if (ldapAdminPass==null)
      throw new UserStoreException("missing parameter prof.store.ldap.adminPass");

    // objectClass under which the users are stored
    this.usersClass=mngr.getConfig("prof.store.ldap.objectClass");
    if (usersClass==null)
      throw new UserStoreException("missing parameter prof.store.ldap.objectClass");

    String rootDN= mngr.getConfig("prof.store.ldap.rootDN");
    if (rootDN==null)
      throw new UserStoreException("missing parameter prof.store.ldap.rootDN");

    // Example: rootDN "dc=example" gives usersRoot "o=users,dc=example".
    this.usersRoot= RDN_USERS+","+rootDN;

    // key for storing a user's name in the ldap server
    this.attrKey= mngr.getConfig("prof.store.ldap.attrKey");
    if (attrKey==null)
      throw new UserStoreException("missing parameter prof.store.ldap.attrKey");

    // key for storing a user's profile name in the ldap server
    this.attrVal= mngr.getConfig("prof.store.ldap.attrVal");
    if (attrVal==null)
      throw new UserStoreException("missing parameter prof.store.ldap.attrVal");

    // Connection comes last because connect needs the URL, credentials and usersRoot set above.
    try {
      connect();
    } catch (NamingException ne) {
      throw new UserStoreException("Could not connect to ldap", ne);
    }
	}

	// ==================================================
	// UserStore implementation

  public synchronized void setUserProfileName (String user, String profileName)
      throws UserStoreException {
    // A null profile name means the user no longer has a profile, so the entry is removed instead
    // of written.
    if (profileName==null) {
      removeUserProfileName(user);
      return;
    }
    try {
      try {
        doSetUserProfileName(user, profileName);
      }
      catch (CommunicationException ce) {
        // Reconnect and a single retry; a second failure is wrapped below as a UserStoreException.
        connect();
        doSetUserProfileName(user, profileName);
      }
    } catch (NamingException ne) {
      throw new UserStoreException("could not store user "+user+" in ldap", ne);
    }
  }

  public synchronized String getUserProfileName (String user) throws UserStoreException {
    Attributes attrs= null;
    String dn= makeDN(user);
    try {
      try {
        attrs= ctx.getAttributes(dn);
      }
      catch (CommunicationException ce) {
        connect();
        attrs= ctx.getAttributes(dn);
      }
      // A missing entry, missing attributes or a missing value attribute all return null.
      if (attrs==null)
        return null;

			Attribute attr= attrs.get(attrVal);
      if (attr==null)
        return null;

			// return the found value
			return attr.get().toString();
    }

		// not found: returns null
    catch (NameNotFoundException nnfe) {
      return null;
    }
    catch (NamingException ne) {
      throw new UserStoreException("could not fetch user profile name "+user+" from ldap", ne);
    }
  }

  public synchronized void removeUserProfileName (String user) throws UserStoreException {
    String dn= makeDN(user);
    try {
      try {
        // Removing a user with no entry is silent.
        ctx.destroySubcontext(dn);
      }
      catch (CommunicationException ce) {
        connect();
        ctx.destroySubcontext(dn);
      }
    }

		// not found: silent
    catch (NameNotFoundException nnfe) {
    }
    catch (NamingException ne) {
      throw new UserStoreException("could not fetch user profile name "+user+" from ldap", ne);
    }
  }

  /**
   * Clears the table and fills it with the users found under the users root. Entries lacking the
   * key or value attribute are skipped.
   */
  public synchronized void loadAllUsers (Hashtable users) throws UserStoreException {
    users.clear();
    try {
      // Same presence filter as the profile store's, "(attrKey=*)"; with subtree scope it returns
      // every user entry carrying the key attribute.
      NamingEnumeration list= ctx.search(usersRoot, "("+attrKey+"=*)", constraints);
      while (list.hasMore()) {
        Attributes attrs= ((SearchResult) list.next()).getAttributes();
        Attribute key= attrs.get(attrKey);
        Attribute val= attrs.get(attrVal);
        // The table maps the stored user name to the stored profile name.
        if (key!=null && val!=null)
          users.put(key.get().toString(), val.get().toString());
      }
    }
    catch (NamingException ne) {
      // A naming failure leaves the table empty rather than partly loaded.
      users.clear();
      throw new UserStoreException("could not load users from ldap", ne);
    }
  }

  /**
   * Not synchronized; errors on closing are swallowed so connect can call it before replacing ctx.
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

  private void connect () throws NamingException {
    Hashtable env= new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, INIT_CTX);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.PROVIDER_URL, ldapUrl);
    if (this.ldapAdminDn!=null)
      env.put(Context.SECURITY_PRINCIPAL, ldapAdminDn);
    if (this.ldapAdminPass!=null)
      env.put(Context.SECURITY_CREDENTIALS, ldapAdminPass);
    // in place of the context that a reconnect leaves
    close();
    ctx= new InitialDirContext(env);
    constraints= new SearchControls();
    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // create users root
    try {
      BasicAttribute objectclass= new BasicAttribute("objectclass");
      objectclass.add(USERS_OBJECTCLASS);
      BasicAttributes orgAttrs= new BasicAttributes();
      orgAttrs.put(objectclass);
      // Example: "o=users" splits at index 1 into attribute "o" and value "users", the new entry's
      // naming attribute.
      int equalPos= RDN_USERS.indexOf("=");
      orgAttrs.put(RDN_USERS.substring(0, equalPos), RDN_USERS.substring(equalPos+1));
      // An existing users root raises NameAlreadyBoundException, which is ignored.
      ctx.createSubcontext(usersRoot, orgAttrs).close();
    } catch (NameAlreadyBoundException nabe) {
      // ignore
    }

  }

  /**
   * The user's entry is replaced by deleting and recreating it when it already exists, so setting
   * a name twice keeps only the latest.
   */
  private void doSetUserProfileName (String user, String profileName) throws NamingException {
    String dn= makeDN(user);
    Attribute obcl= new BasicAttribute("objectclass");
    obcl.add(usersClass);
    Attributes attrs= new BasicAttributes();
    attrs.put(obcl);
    attrs.put(attrKey, user);
    attrs.put(attrVal, profileName);
    try {
      ctx.createSubcontext(dn, attrs).close();
    } catch (NameAlreadyBoundException nabe) {
      ctx.destroySubcontext(dn);
      ctx.createSubcontext(dn, attrs).close();
    }
  }

  /**
   * Example: attrKey "cn" and user "bob" give "cn=" + Coder.uuencode("bob") + ",o=users,<rootDN>",
   * the encoded name escaped as a DN value.
   */
  private String makeDN (String name) {
    StringBuffer dn= new StringBuffer();
    dn.append(attrKey);
    dn.append("=");
    dn.append(Rdn.escapeValue(Coder.uuencode(name)));
    dn.append(",");
    dn.append(usersRoot);
    return dn.toString();
  }

}
