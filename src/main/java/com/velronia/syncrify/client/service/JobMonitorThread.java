/*
 * Runs a UDP job-status service in which one shared instance binds the configured port and its run
 * loop parses each datagram into a JobMessage, keeping a table of running jobs keyed by job
 * number. Request types add (1), update (2), remove (7), query one job (3, answered as type 4) or
 * list all job numbers (5, answered as type 6). Each reply goes back to the sender's address and
 * port as an ack (type 0), an error (type -1) or the data asked for. Callers check isRunning
 * before start, since the socket exists only when opening it succeeded, and shutdown ends the loop
 * by clearing running and closing the socket.
 */
package com.velronia.syncrify.client.service;

import com.velronia.syncrify.client.JobMessage;
import com.velronia.syncrify.client.ClientConfig;

import app.error.CodedException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import logging.Logger2;

public final class JobMonitorThread extends Thread {
	
	/**
	 * Shared instance; shutdown clears it, so the next getInstance builds a new thread, as a
	 * Thread can be started only once.
	 */
	private static JobMonitorThread instance = null;
	
	/**
	 * Volatile so that a false written by shutdown on another thread is seen by the run loop.
	 */
	private volatile boolean running		= false;
	private DatagramSocket socket 			= null;
	/**
	 * Written only by the message handlers and the purge, all of which run on this thread's loop.
	 */
	private Hashtable<Integer, JobMessage> jobs				= new Hashtable<Integer, JobMessage>();
	private long lastPurgeTime				= 0;
	
	private JobMonitorThread() {
		super("ClientJobMonitorThread");
		try {
			int desiredPort = ClientConfig.getInstance().getJobMonitoringPort();
			// A port of zero or less turns monitoring off: running stays false and socket stays
			// null.
			if (desiredPort <= 0) {
				running = false;
				return;
			}
			socket = new DatagramSocket(desiredPort);
			Logger2.log(20000, this, "Monitor server is open for business on port UDP/" + desiredPort);
			
			int connectedOnPort = socket.getLocalPort();
			if (connectedOnPort != desiredPort) {
				Logger2.log(30000, this, "Local connected port (" + connectedOnPort + ") is different than desired port (" + desiredPort + ")");
			}
			
			running = true;

		} catch (SocketException e) {
			Logger2.log(40000, this, "Unable to create UDP socket for job monitoring. " + e.getMessage());
		}
	}

	public static JobMonitorThread getInstance() {
		if (instance == null) {
			instance = new JobMonitorThread();
		}
		return instance;
	}

	/**
	 * Ends the monitor: closing the socket ends the receive that run waits in. The next
	 * getInstance opens the monitor again.
	 */
	public static void shutdown() {
		if (instance != null) {
			instance.running = false;
			if (instance.socket != null) {
				instance.socket.close();
			}
			instance = null;
		}
	}
	
	/**
	 * Removes stale jobs from the table, at most once every 15 seconds.
	 */
	private void removeStaleJobs() {
		
		// Example: last purge at t=100000 ms and a call at t=110000 gives 100000 > 95000, so it
		// returns; from t=115000 on it purges. It is reached only after a datagram arrives, so
		// with no traffic nothing is purged.
		if (lastPurgeTime > System.currentTimeMillis() - 15000) {
			return;
		}
		
		// Expired keys are gathered first and removed only after the enumeration is finished.
		Enumeration<Integer> e = jobs.keys();
		List<Integer> toBeDeleted = new ArrayList<Integer>();
		while(e.hasMoreElements()) {
			int jobNumber = e.nextElement().intValue();
			if (jobs.get(jobNumber).isExpired() ) {
				toBeDeleted.add(jobNumber);
			}
		}
		
		int total = 0;
		for (int i=0; i< toBeDeleted.size(); i++) {
			jobs.remove(toBeDeleted.get(i));
			total++;
		}
		if (total > 0) {
			Logger2.log(20000, this, "Removed " + total + " stale entry from running jobs table in the Job Monitor.");
		}
		
		lastPurgeTime = System.currentTimeMillis();
		
	}
	
	
	/**
	 * Tells whether the UDP socket could be opened, i.e. whether this thread
	 * should be started.
	 * 
	 * @return true if the monitor socket is open
	 */
	public final boolean isRunning() {
		return this.running;
	}
	
	@Override
	public final void run() {
		while (running) {
			//now listen for data
			byte[] buf = new byte[512];
			try {
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				socket.receive(dp);
				int pLength= dp.getLength();
				String data = new String(dp.getData(), 0, pLength);
				Logger2.log(10000, "ClientJobMonitor", "Received: " + data + " - [" + pLength + " - " + data. length()  + "]");
				if (data.trim().length() > 0) {
					handleMessage(dp, data);
				}
				removeStaleJobs();
			} catch (IOException e) {
				// Closing the socket in shutdown makes receive throw; running is already false by
				// then, so that exception is not logged and the loop ends.
				if (running)
					Logger2.log(40000, this, "Unable to process incoming UDP message. " + e.getMessage());
			}
		}
		socket.close();
		Logger2.log(20000, this, "Monitor server is shutting down");
	}
	
	private boolean handleMessage(DatagramPacket dp, String data) {
		
		try {
			JobMessage jobData = new JobMessage(data);
			// A request type other than 1, 2, 3, 5 or 7 gets no reply yet still returns true; only
			// a parse failure returns false.
			if ( jobData.getRequestType() == 1) {
				// add a job
				if ( jobData.getJobNumber() > 0) {
					Logger2.log(10000, "ClientJobMonitor", "New job discovered: " + jobData.getJobNumber());
					jobData.setMessage(jobData.getMessage(), true);
					jobs.put(jobData.getJobNumber(), jobData);
					sendAck(dp, "Ok - job added");
				} else {
					Logger2.log(30000, this, "Received a request with invalid job number. " + data);
					sendErrorCode(dp, -1);
				}
			} else if ( jobData.getRequestType() == 2) {
				// update the status of a job
				JobMessage job = jobs.get(jobData.getJobNumber());
				if (job != null) {
					job.setMessage(jobData.getMessage(), true);
					job.setPercentComplete(jobData.getPercentComplete());
					sendAck(dp, "Ok - message updated");
					Logger2.log(10000, "ClientJobMonitor", "Job status sent for: " + jobData.getJobNumber() + " - " + jobData.getMessage());
				} else {
					sendErrorCode(dp, -1);
					Logger2.log(10000, "ClientJobMonitor", "No job found where number matches: " + jobData.getJobNumber());
				}
			} else if ( jobData.getRequestType() == 7) {
				// remove a job
				JobMessage job = jobs.get(jobData.getJobNumber());
				if (job != null) {
					jobs.remove(jobData.getJobNumber());
					sendAck(dp, "Ok - job removed");
					Logger2.log(10000, "ClientJobMonitor", "Job removed: " + jobData.getJobNumber());
				} else {
					sendErrorCode(dp, -1);
				}

			} else if (jobData.getRequestType() == 3) {
				// status request for one job
				JobMessage job = jobs.get(jobData.getJobNumber());
				if (job != null) {
					sendReply(dp, job.withRequestType(4));
				} else {
					sendErrorCode(dp, -1);
				}
			} else if (jobData.getRequestType() == 5) {
				// request for the list of running jobs
				sendJobList(dp);
			}
		
		} catch (CodedException ce) {
			
			// We are here if the message could not be parsed
			Logger2.log(30000, this, "Received an invalid data from either SCA or SSV. Data: " + data + ". Error: " + ce.getMessage());
			return false;
		}
		return true;
	}
	
	private boolean sendJobList(DatagramPacket dp) {
		
		Enumeration<Integer> e = jobs.keys();
		
		StringBuffer sb = new StringBuffer();
		while (e.hasMoreElements()) {
			// Each key is followed by a comma, so jobs 12 and 40 give "12,40," in enumeration
			// order, and an empty table sends an empty message.
			sb.append(e.nextElement()).append(',');
		}
		
		JobMessage theJobData = new JobMessage(6, -1, 0, sb.toString());
		return sendReply(dp, theJobData);
	}
	
	private boolean sendErrorCode(DatagramPacket dp, int responseCode) {
		JobMessage theJobData = new JobMessage(-1, -1, 0, "ERROR");
		return sendReply(dp, theJobData);
	}
	
	private boolean sendAck( DatagramPacket dp, String message) {
		JobMessage theJobData = new JobMessage(0, -1, 0, message);
		return sendReply(dp, theJobData);
	}
	
	/**
	 * Replies to the address and port the request came from; a failed send is logged and returns
	 * false.
	 */
	private boolean sendReply(DatagramPacket dp, JobMessage theJobData) {
		boolean success = false;
		
		byte[] buf = theJobData.toBytes();
		InetAddress ia = dp.getAddress();
		int port = dp.getPort();
		DatagramPacket dpReply = new DatagramPacket(buf, buf.length, ia, port);
		try {
			socket.send(dpReply);
			success = true;
		} catch (IOException ex) {
			Logger2.log(40000, this, "Unable to send response back to either SCA or SSV");
		}		
		return success;
	}
}
