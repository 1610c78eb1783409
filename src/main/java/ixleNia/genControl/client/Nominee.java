package ixleNia.genControl.client;

/**
 * A server name ("host:port") as the client hands it on to its nominee listeners. Two nominees
 * with the same name are equal.
 */
public class Nominee {
	public final String mf_strName;

	public Nominee(String strName) {
		mf_strName = strName;
	}

	public boolean equals(Object rObject) {
		return (rObject instanceof Nominee) && ((Nominee) rObject).mf_strName.equals(mf_strName);
	}

	public int hashCode() {
		return mf_strName.hashCode();
	}

	public String toString() {
		return "Nominee " + mf_strName;
	}
}
