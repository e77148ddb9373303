package com.caltarex.uaprof.wap;

import com.caltarex.uaprof.Profile;

import java.util.Enumeration;

import org.w3c.rdf.implementation.model.StatementImpl;
import org.w3c.rdf.model.Literal;
import org.w3c.rdf.model.Model;
import org.w3c.rdf.model.ModelException;
import org.w3c.rdf.model.RDFNode;
import org.w3c.rdf.model.Resource;
import org.w3c.rdf.model.Statement;

/**
 * This class defines the public API to the UAProf profile structure.
 * 
 */
public class WapProfile extends Profile {

	private HardwarePlatform hardwarePlatform;
	private SoftwarePlatform softwarePlatform;
	private NetworkCharacteristics networkCharacteristics;
	private BrowserUA browserUA;
	private WapCharacteristics wapCharacteristics;
	private PushCharacteristics pushCharacteristics;
	private MMSCharacteristics mmsCharacteristics;

	public WapProfile(String name) {
		super(name);
		// Every component is created here and never reassigned, so the getters never return null,
		// even for a profile that lacks that component.
		hardwarePlatform = new HardwarePlatform();
		softwarePlatform = new SoftwarePlatform();
		networkCharacteristics = new NetworkCharacteristics();
		browserUA = new BrowserUA();
		wapCharacteristics = new WapCharacteristics();
		pushCharacteristics = new PushCharacteristics();
		mmsCharacteristics = new MMSCharacteristics();
	}

	/*
	 * Effectively builds the profile: fills each known component with the
	 * properties of the profile statements.
	 */
	protected void init() throws ModelException {
		Enumeration enu = elements();
		while (enu.hasMoreElements()) {
			// Assumes every element is a StatementImpl; any other type raises ClassCastException.
			StatementImpl st = (StatementImpl) enu.nextElement();
			Component comp = getComponent(st);
			// Statements whose subject is not a known component are skipped.
			if (comp != null) {
				RDFNode obj = st.object();
				String property = getLocalName(st.predicate().getURI());
				// A literal becomes a String value. Any other object is taken as a container
				// resource and becomes a String[].
				if (obj instanceof Literal)
					comp.add(property, obj.getLabel());
				else
					comp.add(property, getResourceObjectValue((Resource) obj));
			}
		}
	}

	/*
	 * Collects the members (rdf:_1, rdf:_2, ...) of a container resource.
	 */
	private String[] getResourceObjectValue(Resource res) throws ModelException {
		Model m = find(res, null, null);
		int size = m.size();
		// With fewer than two statements there are no members, so the result is an empty array.
		if (size < 2)
			return new String[0];
		// One statement about the container is not a member, hence size - 1 slots. Four statements
		// give three slots, and _1, _2, _3 fill indexes 0, 1 and 2.
		String[] result = new String[size - 1];
		Enumeration enu = m.elements();
		while (enu.hasMoreElements()) {
			StatementImpl st = (StatementImpl) enu.nextElement();
			String prop = getLocalName(st.predicate().getLabel());
			// Only predicates whose local name starts with '_' count as members.
			if (prop.charAt(0) != '_')
				continue;
			int i = 0;
			try {
				i = Integer.parseInt(prop.substring(1)) - 1;
			} catch (Exception ex) {
				throw new ModelException("Cannot parse: " + st);
			}
			// A non-numeric suffix or an out-of-range number throws. A repeated number overwrites
			// its slot, and a skipped number leaves a null slot.
			if (i < 0 || i >= result.length)
				throw new ModelException("Cannot parse: " + st);
			result[i] = st.object().getLabel();
		}
		return result;
	}

	private Component getComponent(Statement st) throws ModelException {
		Resource prof = st.subject();
		String profile = getLocalName(prof.getURI());
		// Subject names match regardless of case, so "hardwareplatform" also maps here.
		if ("HardwarePlatform".equalsIgnoreCase(profile))
			return hardwarePlatform;
		if ("SoftwarePlatform".equalsIgnoreCase(profile))
			return softwarePlatform;
		if ("NetworkCharacteristics".equalsIgnoreCase(profile))
			return networkCharacteristics;
		if ("BrowserUA".equalsIgnoreCase(profile))
			return browserUA;
		if ("WapCharacteristics".equalsIgnoreCase(profile))
			return wapCharacteristics;
		if ("PushCharacteristics".equalsIgnoreCase(profile))
			return pushCharacteristics;
		if ("MMSCharacteristics".equalsIgnoreCase(profile))
			return mmsCharacteristics;
		return null;
	}

	/**
	 * Return the hardware platform component.
	 * 
	 * @return The hardware platform component.
	 */
	public HardwarePlatform getHardwarePlatform() {
		return hardwarePlatform;
	}

	/**
	 * Return the software platform component.
	 * 
	 * @return The software platform component.
	 */
	public SoftwarePlatform getSoftwarePlatform() {
		return softwarePlatform;
	}

	/**
	 * Return the network characteristics component.
	 * 
	 * @return The network characteristics component.
	 */
	public NetworkCharacteristics getNetworkCharacteristics() {
		return networkCharacteristics;
	}

	/**
	 * Return the browser UA component.
	 * 
	 * @return The browser component.
	 */
	public BrowserUA getBrowserUA() {
		return browserUA;
	}

	/**
	 * Return the WAP characteristics component.
	 * 
	 * @return The WAP characteristics component.
	 */
	public WapCharacteristics getWapCharacteristics() {
		return wapCharacteristics;
	}

	/**
	 * Return the push characteristics component.
	 * 
	 * @return The push characteristics component.
	 */
	public PushCharacteristics getPushCharacteristics() {
		return pushCharacteristics;
	}

	/**
	 * Return the MMS characteristics component.
	 * 
	 * @return The MMS characteristics component.
	 */
	public MMSCharacteristics getMMSCharacteristics() {
		return mmsCharacteristics;
	}

}
