// Stand-in for the RDF API's model implementation: statements kept in the order they were added.
package org.w3c.rdf.implementation.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.w3c.rdf.model.Model;
import org.w3c.rdf.model.RDFNode;
import org.w3c.rdf.model.Resource;
import org.w3c.rdf.model.Statement;

public class ModelImpl implements Model {

  private final List<Statement> statements = new ArrayList<>();

  public int size() {
    return statements.size();
  }

  public Enumeration elements() {
    return Collections.enumeration(statements);
  }

  public Model find(Resource subject, Resource predicate, RDFNode object) {
    ModelImpl m = new ModelImpl();
    for (Statement st : statements)
      if ((subject == null || subject.equals(st.subject()))
          && (predicate == null || predicate.equals(st.predicate()))
          && (object == null || object.equals(st.object())))
        m.add(st);
    return m;
  }

  public void add(Statement statement) {
    statements.add(statement);
  }
}
