// Stand-in for the RDF API's literal implementation.
package org.w3c.rdf.implementation.model;

import org.w3c.rdf.model.Literal;

public class LiteralImpl implements Literal {

  private final String label;

  public LiteralImpl(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public boolean equals(Object o) {
    return o instanceof LiteralImpl && ((LiteralImpl) o).label.equals(label);
  }

  public int hashCode() {
    return label.hashCode();
  }

  public String toString() {
    return "\"" + label + "\"";
  }
}
