package ixleNia.genControl.security;

import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

/**
 * The protection domain given to the classes that come over a connection: no code source
 * location and no certificates, so the policy in force decides what they may do.
 */
public class Security {

private final ProtectionDomain mf_rProtectionDomain=
	new ProtectionDomain(new CodeSource(null,(Certificate[])null),null,null,null);

public ProtectionDomain getProtectionDomain() {
	return mf_rProtectionDomain;
	}

}
