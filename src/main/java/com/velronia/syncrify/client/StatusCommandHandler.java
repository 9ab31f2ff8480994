/*
 * Runs a line-based text console over one client socket. runCommandLoop first writes the status
 * report, then repeatedly prompts, reads a line and dispatches it either to a writer method or to
 * an action on ClientState, MonitorRegistry, RestartHelper or the SyncriBoxMain singleton. Each
 * writer builds a CRLF-terminated text block, writes it as bytes and flushes. Most of them log an
 * IOException instead of throwing it, so the loop keeps running. The session type given at
 * construction decides whether the service-only commands dumpwatcher and runprofile do anything.
 * The loop ends on quit, end of input, an IOException reaching it or stopRequested, and the JVM
 * exits on terminate and sometimes on restart.
 */
package com.velronia.syncrify.client;

import com.velronia.syncrify.client.syncribox.SyncriBoxMain;

import net.ServerConnectionHandler;
import rsync.SyncMonitor;
import session.Level2;
import util.FileUtils2;
import util.OsUtils;
import util.Tokenizer;
import logging.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

/**
 * Handles commands from a status client connected over a socket and writes the client status back.
 */
public final class StatusCommandHandler extends ServerConnectionHandler {

	/**
	 * Compared against Level2.SERVICE. Any other value makes dumpwatcher and runprofile write
	 * nothing.
	 */
	private int sessionType;

	public StatusCommandHandler(Socket clientSocket, int ssType) {
		super(clientSocket);
		this.sessionType = ssType;
	}
	
	/**
	 * Writes the current client and job status to the connected client.
	 */
	@Override
	protected final void writeStatus(OutputStream o) {
		
		StringBuffer result = new StringBuffer(512);
		// CRLF endings match the prompt and the other writers in this handler.
		String NL = "\r\n";
		result.append(NL);
		result.append("---------------------------------------").append(NL);
		result.append("            Current Time: ").append(FileUtils2.formatDate(System.currentTimeMillis())).append(NL);
		result.append("    Client running since: ").append(FileUtils2.formatDate(ClientState.getInstance().getStartTime())).append(NL);
		result.append("       Total free memory: ").append(FileUtils2.freeMemory()).append(NL);
		result.append("  Total allocated memory: ").append(FileUtils2.allocatedMemory()).append(NL);
		result.append("        Total max memory: ").append(FileUtils2.maxMemory()).append(NL);
		result.append("             Temp folder: ").append(System.getProperty("java.io.tmpdir")).append(NL);
		
		// Printed as completed/total, where total is completed plus pending. For example, 40 done
		// and 10 pending prints "40/50".
		result.append("     Total Http requests: ").append(ClientState.getInstance().getHttpRequestCount())
				.append("/").append(ClientState.getInstance().getHttpRequestCount() + ClientState.getInstance().getPendingHttpRequestCount())
				.append(NL);

		result.append("------------ JOB DETAILS --------------").append(NL);
		// Job fields are printed only while a backup runs. Otherwise a single line replaces the
		// whole section.
		if ( ClientState.getInstance().isBackupRunning() ) {
			result.append("        Top level folder: ").append(ClientState.getInstance().getTopLevelFolder())
					.append(" (").append(ClientState.getInstance().getTopLevelFolderIndex())
					.append(" of ").append(ClientState.getInstance().getTopLevelFolderTotal())
					.append(")").append(NL);
			// The suffix appears until counting finishes, so the folder and file totals may still
			// grow between status calls.
			result.append("           Total folders: ").append(ClientState.getInstance().getTotalFolders())
					.append(ClientState.getInstance().isCountingFinished() ? "" : " and counting...")
					.append(NL);
			result.append("Processing folder number: ").append(ClientState.getInstance().getProcessingFolderNumber()).append(NL);
			result.append("       Processing folder: ").append(ClientState.getInstance().getProcessingFolder()).append(NL);
			result.append("             Total files: ").append(ClientState.getInstance().getTotalFiles())
					.append(ClientState.getInstance().isCountingFinished() ? "" : " and counting...")
					.append(NL);
			result.append("  Processing file number: ").append(ClientState.getInstance().getProcessingFileNumber()).append(NL);
			result.append("         Processing file: ").append(ClientState.getInstance().getProcessingFile()).append(NL);
			result.append("            Percent done: ").append(ClientState.getInstance().getPercentDone()).append("%").append(NL);
			result.append("     Worker thread count: ").append(ClientState.getInstance().getWorkerThreadCount()).append(NL);
			result.append("          Status message: ").append(ClientState.getInstance().getStatusMessage()).append(NL);
		}
		else {
			result.append("Backup is not running").append(NL);	
		}
		
		try {
			// getBytes uses the platform default charset.
			o.write(result.toString().getBytes());
			o.flush();
		}
		catch (IOException e) {
			// The error is logged, not thrown. A dead stream is detected later, when the loop's
			// prompt write throws and the session is closed.
			Logger2.log(40000, this, "Unable to print status data to status client. " + e.getMessage());
		}
		
	}
	
	
	/**
	 * Prints each registered SyncMonitor through its toString, separated by dashes, then the
	 * number printed. With three monitors the footer reads "Total files: 3".
	 */
	private void writeMonitorList(OutputStream out) {
		StringBuffer data = new StringBuffer();
		Iterator<SyncMonitor> iter = MonitorRegistry.getInstance().getMonitors();
		SyncMonitor monitor;
		int count = 0;
		while ( iter.hasNext() ) {
			monitor = iter.next();
			data.append("-----------------------------------------------------\r\n");
			data.append(monitor.toString()).append("\r\n");
			count++;
		}
		data.append("\r\n------------------");
		data.append("\r\nTotal files: ").append(count);
		data.append("\r\n------------------");
		
		try {
			out.write(data.toString().getBytes());
			out.flush();
		}
		catch (IOException e) {
			Logger2.log(40000, this, "Unable to write help data to status client. " + e.getMessage());
		}
	}
	
	/**
	 * Writes help to the connected client.
	 */
	@Override
	protected final void writeHelp(OutputStream out) {
		// The command loop also accepts commands not listed here, such as restart, getpaths,
		// env2tmp, dumpwatcher and runprofile.
		StringBuffer help = new StringBuffer(512);
		
		String NL = "\r\n";
		help.append("status -       Displays status of the client").append(NL);
		help.append("gc -           Run garbage collector").append(NL);
		help.append("terminate -    Terminate client. Will abort active job.").append(NL);
		help.append("abort -        Abort active job").append(NL);
		help.append("sbm -          Show block matching status").append(NL);
		help.append("quit -         Exit this client").append(NL);
		help.append("h -            Display help").append(NL);
		
		try {
			out.write(help.toString().getBytes());
			out.flush();
		}
		catch (IOException e) {
			Logger2.log(40000, this, "Unable to write help data to status client. " + e.getMessage());
		}
	}

	@Override
	protected final void runCommandLoop(BufferedReader in, OutputStream out) {

		// The status report is sent once before the first prompt, so a new connection sees it
		// without typing anything.
		writeStatus(out);
		
		String command = "";
		String lastCommand = "";
		
		try {
			// stopRequested is checked only before each prompt, so a stop takes effect after the
			// blocking readLine returns.
			while (true && !stopRequested) {

				String prompt = "\r\nEnter command or h for help>";
				out.write(prompt.getBytes());
				out.flush(); 
				
				// A null line means the client closed its input, so the session is closed instead
				// of looping on null.
				if ((command = in.readLine()) == null) {
					closeSession(in, out);
					return;
				}
				
				// Just pressing <enter> will result in re-executing of the last command
				if ( command.trim().length() == 0 ) {
					// Only status, sbm, env2tmp, getpaths, dumpwatcher and commands starting with
					// runprofile or env are repeated. Anything else becomes status. Example: Enter
					// after "gc", or as the very first input when lastCommand is still empty, runs
					// status.
					if ( lastCommand.equals("status")) {
						command = lastCommand;
					}
					else if ( lastCommand.equals("sbm")){
						command = lastCommand;
					}
					else if ( lastCommand.equals("env2tmp") ) {
						command = lastCommand;
					}
					else if ( lastCommand.equals("getpaths") ) {
						command = lastCommand;
					}
					else if ( lastCommand.equals("dumpwatcher") ) {
						command = lastCommand;
					}
					else if ( lastCommand.startsWith("runprofile") )
						command = lastCommand;
					else if ( lastCommand.startsWith("env") ) {
						command = lastCommand;
					}
					else {
						command = "status";
					}
				}
				
				// The resolved command is stored, so pressing Enter repeatedly keeps repeating the
				// same command.
				lastCommand = command;
				
				// Matches are exact and case-sensitive, and non-empty input is not trimmed.
				// "status " falls through to the final branch, which also writes status.
				if (command.equals("status")) {
					writeStatus(out);
				}
				else if (command.equals("quit")) {
					closeSession(in, out);
					return;
				}
				else if (command.equals("gc")) {
					runGarbageCollector(out);
				}
				else if (command.equals("abort")) {
					
					String message = "No active backup in progress. Cannot abort.";
					if ( ClientState.getInstance().isBackupRunning() ) {
						// Only sets the flag. The running job must notice it, which is why the
						// message asks the user to wait.
						ClientState.getInstance().setAbortRequested(true);
						message = "Abort request sent. Please wait...";
					}
					try {
						out.write(message.getBytes());
						out.flush();
					}
					catch (IOException e) {
						Logger2.log(40000, this, "Unable to print status data to status client. " + e.getMessage());
					}

				}
				else if (command.equals("terminate")) {
					// Exits the JVM at once, without closing this session or answering the client.
					String extra = ClientState.getInstance().isBackupRunning() ? ". Aborting active backup." : ".";
					Logger2.log(20000, this, "Terminating client. Request received to monitoring client from " 
							+ this.getRemoteAddress() + extra);
					System.exit(0);
				}
				else if (command.equals("env2tmp")) {
					writeEnvToTmp(out);
				}
				else if ( command.equals("sbm") ) {
					// Show block matching status
					writeMonitorList(out);
				}
				else if (command.equals("h")) {
					writeHelp(out);
				}
				else if (command.equals("restart")) {
					String extra = ClientState.getInstance().isBackupRunning() ? ". Aborting active backup." : ".";
					Logger2.log(20000, this, "Restarting client. Request received to monitoring client from " 
							+ this.getRemoteAddress() + extra);
					// The JVM exits only if a restart is possible. Otherwise the error is logged
					// and the client keeps running. Neither case writes a reply to the status
					// client.
					if ( RestartHelper.getInstance().canRestart() ) {
						System.exit(0);
					}
					else {
						Logger2.log(20000, this, "Unable to restart. Error: " +  RestartHelper.getInstance().getError());
					}
				}
				else if ( command.equals("getpaths") ) {
					// Show a few useful paths
					StringBuffer sb = new StringBuffer();
					sb.append("JVM Path:          ").append(ClientRuntimeManager.getInstance().getJvmPath()).append(FileUtils2.NEWLINE);
					sb.append("Data Folder:       ").append(ClientRuntimeManager.getInstance().getConfigFolder()).append(FileUtils2.NEWLINE);
					sb.append("Temp Directory:    ").append(System.getProperty("java.io.tmpdir")).append(FileUtils2.NEWLINE);
					sb.append("Current Directory: ").append(System.getProperty("user.dir")).append(FileUtils2.NEWLINE);
					sb.append("User's home dir:   ").append(System.getProperty("user.home")).append(FileUtils2.NEWLINE);
					// Every file system root is joined into one comma-separated line.
					sb.append("Root directories:  ").append(FileUtils2.join(File.listRoots(), ",")).append(FileUtils2.NEWLINE);
					if ( OsUtils.isMac() ) {
						MacExeLocator locator = new MacExeLocator();
						sb.append("Exe Path on Mac:   ").append(locator.getExePath()).append(FileUtils2.NEWLINE);
					}
					try {
						out.write(sb.toString().getBytes());
						out.flush();
					}
					catch (IOException e) {
						Logger2.log(40000, this, "Unable to write help data to status client. " + e.getMessage());
					}
				}
				else if ( command.equals("regservice") ) {
					// true asks for registration and false for unregistration. See
					// writeRegistrationResult.
					writeRegistrationResult(out, true);
				}
				else if ( command.equals("unregservice")) {
					writeRegistrationResult(out, false);
				}
				else if ( command.equals("dumpwatcher") ) {
					// Writes nothing unless this is a service session and the singleton exists.
					if ( this.sessionType == Level2.SERVICE && SyncriBoxMain.getInstance() != null ) {
						out.write(SyncriBoxMain.getInstance().getExecutorStatus().getBytes());
						out.flush();
					}
				}
				else if ( command.startsWith("dir ") ) {
					// The trailing space is required, so a bare "dir" falls through to the default
					// status branch.
					writeDirListing(out, command);
				}
				else if ( command.startsWith("runprofile") ) {
					String resp = null;
					if ( sessionType == Level2.SERVICE ) { 
						// The 10-character prefix is removed and any leading space stays.
						// "runprofile p1|s1" leaves " p1|s1".
						String args = command.substring(10);	// Strip off "runprofile"
						if ( SyncriBoxMain.getInstance() == null )
							out.write("Singleton is null. \r\n".getBytes());
						else {
							if ( args == null   || args.trim().isEmpty() ) {
								// No profile or server was listed in the command
								SyncriBoxMain.getInstance().runManualBackup(null, null);
								// continue skips the flush and sends no reply, so the client sees
								// only the next prompt.
								continue;
							}
							else {
								// The first and second "|"-separated tokens are passed to
								// runManualBackup. A null result means the request was accepted,
								// and any other string is shown as the reply.
								Tokenizer tok = new Tokenizer(args, "|");
								resp = SyncriBoxMain.getInstance().runManualBackup(tok.getToken(0), tok.getToken(1));
								if ( resp == null )
									out.write("Request sent\r\n".getBytes());
								else 
									out.write(resp.getBytes());
							}
						}
						// One flush covers both the null-singleton message and the backup reply.
						out.flush();
					}
				}
				else if ( command.startsWith("env")) {
					writeEnv(out, command);
				}
				else {
					// Unknown commands show the status report instead of an error.
					writeStatus(out);
				}
			}
		}
		catch (IOException e) {
			// Catches IOExceptions from the prompt, readLine and the unguarded writes in the
			// service commands, and ends the session.
			closeSession(in, out);
			return;	
		}
	}


	/**
	 * Uses LaunchdHelper.register(perform) and reports the helper's error on failure. A write
	 * IOException propagates, so the command loop closes the session.
	 */
	private static void writeRegistrationResult(OutputStream out, boolean perform) throws IOException {
		LaunchdHelper helper = new LaunchdHelper();
		boolean result = helper.register(perform);
		String response = null;
		if ( result ) {
			if ( perform  ) {
				response = "Request sent to register SyncriBox";
			}
			else {
				response = "Request sent to unregister SyncriBox";
			}
		}
		else {
			response = "Unable to register/unregister. " + helper.getError(); 
		}
		out.write(response.getBytes());
		out.flush();
	}

}
