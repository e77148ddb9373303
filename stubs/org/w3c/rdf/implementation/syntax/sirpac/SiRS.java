// Stand-in for the SiRS RDF/XML serializer: hands the writing to Apache Jena.
package org.w3c.rdf.implementation.syntax.sirpac;

import java.io.Writer;
import java.util.Enumeration;

import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.w3c.rdf.model.Literal;
import org.w3c.rdf.model.Model;
import org.w3c.rdf.model.ModelException;
import org.w3c.rdf.model.Resource;
import org.w3c.rdf.model.Statement;

public class SiRS {

  public void serialize(Model model, Writer writer) throws ModelException {
    org.apache.jena.rdf.model.Model m = ModelFactory.createDefaultModel();
    for (Enumeration e = model.elements(); e.hasMoreElements();) {
      Statement st = (Statement) e.nextElement();
      RDFNode object = st.object() instanceof Literal
          ? m.createLiteral(st.object().getLabel())
          : resource(m, (Resource) st.object());
      m.add(resource(m, st.subject()), m.createProperty(st.predicate().getURI()), object);
    }
    m.write(writer, "RDF/XML");
  }

  private static org.apache.jena.rdf.model.Resource resource(org.apache.jena.rdf.model.Model m,
      Resource r) {
    // A "_:" URI becomes a Jena blank node with that label, the inverse of SiRPAC's node mapping.
    return r.getURI().startsWith("_:")
        ? m.createResource(org.apache.jena.rdf.model.AnonId.create(r.getURI().substring(2)))
        : m.createResource(r.getURI());
  }
}
