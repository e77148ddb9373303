// Stand-in for the RDF API's resource; a blank node has a URI of the form _:label.
package org.w3c.rdf.model;

public interface Resource extends RDFNode {

  String getURI();
}
