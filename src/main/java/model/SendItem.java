/*
 * sendData reads only enabled and data, and writes data when enabled is true.
 */
package model;

import callback.JobCallback;

/** Bytes waiting on PrintManager.sendQueue; a disabled item is dropped unsent. */
public class SendItem {
	public boolean enabled;
	public boolean isBitmap;
	public byte[] data;
	public JobCallback callback;
}
