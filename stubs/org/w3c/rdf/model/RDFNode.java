// Stand-in for the RDF API's node (SiRPAC's model): a resource or a literal.
package org.w3c.rdf.model;

public interface RDFNode {

  /** A resource's URI, or a literal's text. */
  String getLabel();
}
