package com.elrira.xiaoer.server;

/**
 * What a test can ask of the server stand-in. Registered as a platform MBean so that a Server
 * class loaded by another class loader (another Robolectric sandbox) reaches the instance that
 * serves port 801.
 */
public interface ServerControl {

	/** The last SMS code issued to this phone, or null. */
	String lastCode(String phone);

	/** The last mail sent to this address (header and text), or null. */
	String lastMail(String address);

	/** The expert answers a question (the app has no expert side). */
	boolean answer(int questionId, String content);

	/** The nurse accepts a user's binding request. */
	boolean confirmNurser(String userId, String nurserId);

	/** This user's registration for this event as JSON (with what the apply form sent), or null. */
	String registration(String uid, int event);

	/** The next call to this API path (as "/activity/all") fails: with this code, or for -1 as a lost connection. */
	void failNext(String path, int code);
}
