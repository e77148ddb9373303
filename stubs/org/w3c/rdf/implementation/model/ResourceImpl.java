// Stand-in for the RDF API's resource implementation.
package org.w3c.rdf.implementation.model;

import org.w3c.rdf.model.Resource;

public class ResourceImpl implements Resource {

  private final String uri;

  public ResourceImpl(String uri) {
    this.uri = uri;
  }

  public String getURI() {
    return uri;
  }

  public String getLabel() {
    return uri;
  }

  public boolean equals(Object o) {
    return o instanceof ResourceImpl && ((ResourceImpl) o).uri.equals(uri);
  }

  public int hashCode() {
    return uri.hashCode();
  }

  public String toString() {
    return uri;
  }
}
