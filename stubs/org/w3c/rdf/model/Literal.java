// Stand-in for the RDF API's literal.
package org.w3c.rdf.model;

public interface Literal extends RDFNode {
}
