-- Tables of OracleProfileStore (cn.com.norverio.wapgw.uaprof.store), columns in the order the
-- store reads them.

CREATE TABLE TAB_UAPROFILE (
  URL VARCHAR2(1024) NOT NULL PRIMARY KEY,
  UAPROFILE CLOB
);

CREATE TABLE TAB_UAPROFILE_ALIASES (
  ALIAS VARCHAR2(1024) NOT NULL PRIMARY KEY,
  URL VARCHAR2(1024) NOT NULL
);
