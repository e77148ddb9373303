/*
 * Holds a profile as an RDF model filled by parsing RDF/XML, and keeps the source text when the
 * profile is loaded from a string. load gives the stream to the SiRPAC parser, with this object as
 * the error handler and as the model the consumer fills. It then calls the subclass's init so the
 * subclass can read its values from the filled model. Parse errors and fatal errors are rethrown
 * to stop loading, while warnings are only logged.
 */
package com.caltarex.uaprof;

import alcatel.tess.hometop.gateways.utils.Traces;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import org.w3c.rdf.implementation.model.ModelImpl;
import org.w3c.rdf.implementation.syntax.sirpac.SiRPAC;
import org.w3c.rdf.implementation.syntax.sirpac.SiRS;
import org.w3c.rdf.model.ModelException;
import org.w3c.rdf.util.ModelConsumer;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Represent a profile parsed as an RDF model
 */
public abstract class Profile extends ModelImpl implements ErrorHandler {

	/**
	 * Shared by every profile and used only by toString when no original XML text was kept.
	 */
	protected static SiRS serializer = new SiRS();

	protected String originalXML;

	protected String profileName;

	protected Profile(String name) {
		super();
		profileName = name;
	}

	public String getProfileName() {
		return profileName;
	}

	public String getOriginalXML() {
		return originalXML;
	}

	public void setOriginalXML(String item) {
		originalXML = item;
	}

	protected void load(InputStream is) throws Exception {
		SiRPAC rpac = new SiRPAC();
		rpac.setErrorHandler(this);
		rpac.parse(new InputSource(is), new ModelConsumer(
				this));
		// Runs only after the whole document is in the model; a parse error thrown by the handlers
		// below skips it.
		init();
	}

	protected void load(String xml) throws Exception {
		originalXML = xml;
		load(new ByteArrayInputStream(xml.getBytes()));
	}

	protected abstract void init() throws ModelException;

	protected String getLocalName(String s) {
		// Returns the text after the last '#', or the whole string when there is none because
		// lastIndexOf gives -1; e.g. "ns#Vendor" gives "Vendor".
		int i = s.lastIndexOf('#');
		return s.substring(i + 1);
	}

	public String toString() {
		if (originalXML != null)
			return originalXML;
		try {
			StringWriter sw = new StringWriter();
			serializer.serialize(this, sw);
			return sw.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public void error(SAXParseException exception) throws SAXParseException {
		throw exception;
	}

	public void fatalError(SAXParseException exception)
			throws SAXParseException {
		throw exception;
	}

	public void warning(SAXParseException exception) throws SAXParseException {
		Traces.pxlet.logWarn("Sirpac rdf parser warning:", exception);
	}

}
