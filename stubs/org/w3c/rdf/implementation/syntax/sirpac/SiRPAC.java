// Stand-in for the SiRPAC RDF/XML parser: hands the parsing to Apache Jena and the statements it
// reads to a ModelConsumer. Errors go to the SAX ErrorHandler; without one, they are thrown.
package org.w3c.rdf.implementation.syntax.sirpac;

import java.io.IOException;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;
import org.apache.jena.riot.RiotException;
import org.apache.jena.riot.system.StreamRDFBase;
import org.w3c.rdf.implementation.model.LiteralImpl;
import org.w3c.rdf.implementation.model.ResourceImpl;
import org.w3c.rdf.implementation.model.StatementImpl;
import org.w3c.rdf.model.ModelException;
import org.w3c.rdf.model.RDFNode;
import org.w3c.rdf.model.Resource;
import org.w3c.rdf.util.ModelConsumer;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SiRPAC {

  /** The base of rdf:ID and relative URIs when the source has no system id. */
  public static final String DEFAULT_BASE = "urn:uaprof:profile";

  private ErrorHandler errorHandler;

  public void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  public void parse(InputSource source, ModelConsumer consumer)
      throws SAXException, IOException, ModelException {
    String base = source.getSystemId() != null ? source.getSystemId() : DEFAULT_BASE;
    try {
      RDFParser.create().source(source.getByteStream()).lang(Lang.RDFXML).base(base)
          .errorHandler(new org.apache.jena.riot.system.ErrorHandler() {
            public void warning(String message, long line, long col) {
              report(0, message, line, col);
            }

            public void error(String message, long line, long col) {
              report(1, message, line, col);
            }

            public void fatal(String message, long line, long col) {
              report(2, message, line, col);
            }
          }).parse(new StreamRDFBase() {
            public void triple(Triple t) {
              try {
                consumer.addStatement(new StatementImpl((Resource) node(t.getSubject()),
                    (Resource) node(t.getPredicate()), node(t.getObject())));
              } catch (ModelException e) {
                // ModelException is checked, so it leaves this callback wrapped in Failure and is
                // unwrapped below.
                throw new Failure(e);
              }
            }
          });
    } catch (Failure f) {
      if (f.getCause() instanceof ModelException)
        throw (ModelException) f.getCause();
      // Failure is built only from a ModelException here or a SAXException in report, so this cast
      // holds.
      throw (SAXException) f.getCause();
    } catch (RiotException e) {
      // Errors that Jena raises itself lose their position, because this exception gets no
      // locator.
      throw new SAXParseException(e.getMessage(), null);
    }
  }

  private void report(int severity, String message, long line, long col) {
    SAXParseException e = new SAXParseException(message, null, null, (int) line, (int) col);
    try {
      if (errorHandler == null) {
        if (severity > 0)
          throw e;
      } else if (severity == 0)
        errorHandler.warning(e);
      else if (severity == 1)
        errorHandler.error(e);
      else
        errorHandler.fatalError(e);
    } catch (SAXException thrown) {
      throw new Failure(thrown);
    }
  }

  private static RDFNode node(Node n) {
    // Only the lexical form is kept, so a language tag or datatype is dropped.
    if (n.isLiteral())
      return new LiteralImpl(n.getLiteralLexicalForm());
    if (n.isBlank())
      return new ResourceImpl("_:" + n.getBlankNodeLabel());
    return new ResourceImpl(n.getURI());
  }

  /** Carries a checked exception out of the Jena callbacks. */
  private static class Failure extends RuntimeException {
    Failure(Exception cause) {
      super(cause);
    }
  }
}
