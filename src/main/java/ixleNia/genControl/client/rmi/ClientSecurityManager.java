package ixleNia.genControl.client.rmi;

import java.security.Permission;

class ClientSecurityManager extends SecurityManager
{
	//! There is no security at the client side.
	/*!
	  Every permission check passes.
	*/
	public void checkPermission(Permission perm)
	{
		/* Don't use methods from superclass, simply return with no exception 
		   even if no security issues are wanted. */
	}
}
