// Stand-in for the RDF API's statement (a triple).
package org.w3c.rdf.model;

public interface Statement {

  Resource subject();

  Resource predicate();

  RDFNode object();
}
