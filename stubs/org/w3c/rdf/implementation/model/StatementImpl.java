// Stand-in for the RDF API's statement implementation.
package org.w3c.rdf.implementation.model;

import org.w3c.rdf.model.RDFNode;
import org.w3c.rdf.model.Resource;
import org.w3c.rdf.model.Statement;

public class StatementImpl implements Statement {

  private final Resource subject;
  private final Resource predicate;
  private final RDFNode object;

  public StatementImpl(Resource subject, Resource predicate, RDFNode object) {
    this.subject = subject;
    this.predicate = predicate;
    this.object = object;
  }

  public Resource subject() {
    return subject;
  }

  public Resource predicate() {
    return predicate;
  }

  public RDFNode object() {
    return object;
  }

  public String toString() {
    return "[" + subject + ", " + predicate + ", " + object + "]";
  }
}
