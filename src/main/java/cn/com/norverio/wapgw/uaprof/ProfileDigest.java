/*
 * Contract for a store that is initialised once and then receives profile digest entries keyed by
 * a profile sum.
 */
package cn.com.norverio.wapgw.uaprof;

public interface ProfileDigest {
	public void init() throws Exception;

	public boolean insert(String profSum, String headers, String meta, String uadigest) throws Exception;
}
