// Stand-in for the RDF API's ModelException.
package org.w3c.rdf.model;

public class ModelException extends Exception {

  public ModelException(String message) {
    super(message);
  }
}
