package com.caltarex.uaprof.store;

/**
 * Holds only constants: property keys under prof.store.ldap for an LDAP connection. attrKey and
 * attrVal name the attributes used as the lookup key and its value.
 */
public interface Ldap {

  // Configurable properties for LDAP connections
  /**
   * The key used to retrieve the LDAP URL.
   */
  public static final String CNF_LDAP_URL = "prof.store.ldap.url";

  /**
   * The key used to retrieve the LDAP administrator DN.
   */
  public static final String CNF_LDAP_ADMIN_DN = "prof.store.ldap.adminDn";

  /**
   * The key used to retrieve the LDAP administrator password.
   */
  public static final String CNF_LDAP_ADMIN_PASS = "prof.store.ldap.adminPass";

  /**
   * The key used to retrieve the DN to start accessing at.
   */
  public static final String CNF_LDAP_ROOT_DN = "prof.store.ldap.rootDN";

  /**
   * The key used to retrieve the object class.
   */
  public static final String CNF_LDAP_OBJECTCLASS = "prof.store.ldap.objectClass";

  /**
   * The key used to retrieve the attribute used as the key
   */
  public static final String CNF_LDAP_ATTRKEY = "prof.store.ldap.attrKey";

  /**
   * The key used to retrieve the attribute used as the value
   */
  public static final String CNF_LDAP_ATTRVAL = "prof.store.ldap.attrVal";

}
