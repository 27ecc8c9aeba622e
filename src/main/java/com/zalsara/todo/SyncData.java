/*
 * Plain holder for one sync message: its queue name, payload bytes, type tag and status, with the
 * tag and status values as constants.
 */
package com.zalsara.todo;

public class SyncData {

	public long timeOrig;
	public String queueName = "";
	public byte[] dataBytes = null;
	public char type = ' ';
	public int status = STATUS_CREATED;
	
	public static final char TYPE_BACKUP = 'B';
	public static final char TYPE_FILE = 'F';
	/**
	 * SyncClient.sendData swaps 'D' for 'd' after gzipping the payload.
	 */
	public static final char TYPE_DATA = 'D';
	public static final char TYPE_DATA_ZIP = 'd';

	public static final int STATUS_CREATED = 0;  // created by client
	public static final int STATUS_RECEIVED = 1; // received by server
	public static final int STATUS_FINISHED = 2; // received by client

}
