package ixleNia.genControl.client;

/**
 * The client could not reach the server or lost it: the call did not get an answer.
 */
public class ClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClientException(String strMessage) {
		super(strMessage);
	}

	public ClientException(String strMessage, Throwable rCause) {
		super(strMessage, rCause);
	}
}
