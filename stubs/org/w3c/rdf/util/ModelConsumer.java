// Stand-in for the RDF API's ModelConsumer: adds the statements a parser reads to a model.
package org.w3c.rdf.util;

import org.w3c.rdf.model.Model;
import org.w3c.rdf.model.ModelException;
import org.w3c.rdf.model.Statement;

public class ModelConsumer {

  private final Model model;

  public ModelConsumer(Model model) {
    this.model = model;
  }

  public void addStatement(Statement statement) throws ModelException {
    model.add(statement);
  }
}
