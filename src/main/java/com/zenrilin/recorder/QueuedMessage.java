/*
 * Holder for a message code, two integer arguments and an object. MessageQueueThread matches
 * messages on what and obj.
 */
package com.zenrilin.recorder;

public class QueuedMessage {

	int what;
	int arg1;
	int arg2;
	Object obj;
}
