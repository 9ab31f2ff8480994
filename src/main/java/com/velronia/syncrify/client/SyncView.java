package com.velronia.syncrify.client;

import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

/**
 * Collects the course and the result of one delta upload (BackupRunner.sendDeltaUpdate): the step
 * reached, the last status text, the block figures and the numbers (from 1) of the blocks that had
 * to be sent. finish() logs the result.
 */
public final class SyncView {

	/**
	 * Fields never set are logged as 0, so a finish after an early step shows zeros for the later
	 * figures.
	 */
	private int step;
	private String status = "";
	private int blockSize;
	private long deltaSize;
	private long localModified;
	private long remoteModified;
	private long localSize;
	private long serverSize;
	private int blockCount;
	private final List<Integer> mismatchedBlocks = new ArrayList<Integer>();

	public SyncView() {
		super();
	}

	/**
	 * @param step 0 request sent, 1 reply read, 2 delta written
	 */
	public void setStep(int step) {
		this.step = step;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public void setDeltaSize(long deltaSize) {
		this.deltaSize = deltaSize;
	}

	public void setLocalModified(long localModified) {
		this.localModified = localModified;
	}

	public void setRemoteModified(long remoteModified) {
		this.remoteModified = remoteModified;
	}

	public void setLocalSize(long localSize) {
		this.localSize = localSize;
	}

	public void setServerSize(long serverSize) {
		this.serverSize = serverSize;
	}

	public void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}

	/**
	 * @return the numbers (from 1) of the blocks not found on the server; callers add to it
	 */
	public List<Integer> getMismatchedBlocks() {
		// The list itself is returned, not a copy, so what callers add appears in finish's log.
		return mismatchedBlocks;
	}

	/**
	 * Logs the result of the delta upload.
	 */
	public void finish() {
		// The list prints in full, e.g. "not matched 2 [3, 7]". A large mismatch makes a long log
		// line.
		Logger2.log(20000, this, "Delta sync step " + step + " (" + status + "): block size " + blockSize
				+ ", blocks " + blockCount + ", not matched " + mismatchedBlocks.size() + " " + mismatchedBlocks
				+ ", delta " + deltaSize + " bytes, local " + localSize + " bytes modified " + localModified
				+ ", server " + serverSize + " bytes modified " + remoteModified);
	}
}
