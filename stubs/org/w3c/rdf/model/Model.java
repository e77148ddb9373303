// Stand-in for the RDF API's model: a set of statements.
package org.w3c.rdf.model;

import java.util.Enumeration;

public interface Model {

  int size() throws ModelException;

  Enumeration elements() throws ModelException;

  /** The statements that match; null matches anything. */
  Model find(Resource subject, Resource predicate, RDFNode object) throws ModelException;

  void add(Statement statement) throws ModelException;
}
