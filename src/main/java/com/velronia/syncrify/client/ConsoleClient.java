/*
 * Drives the command-line client: run parses the arguments in one pass into fields and locals,
 * then takes one path. The paths are an informational action (version, environment, interactive
 * profile creation, printing a file), running a saved profile through runProfileByName, a local
 * delta sync through syncFile, saving a profile template, or a direct backup job against a server
 * URL. The same object is passed to BackupRunner as its BackupListener, so backup events come back
 * through the on* callbacks and are echoed to the console. The runProfile flag set while parsing
 * is shared state: it quiets onInfo and onStatus, makes onLogFile keep the log file, and makes
 * onBackupCompleted build, email and save the report. The fields are filled by run and
 * runProfileByName before any callback reads them.
 */
package com.velronia.syncrify.client;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.error.CodedException;
import build.BuildInfo;
import rsync.BlockChecksum;
import rsync.BlockHash;
import rsync.ChecksumUtils;
import util.FileUtils;
import util.FileUtils2;
import util.TempFiles;
import logging.Logger2;

/**
 * This class is responsible for reading input from the user and the command
 * line and then passing those values on to {@link BackupRunner} to perform the
 * synchronization with the server.
 * 
 * This class also implements BackupListener. Such interface provides ways to
 * communicate the backup progress. The listener is notified of certain events
 * that may have occurred during the backup. Such events may include progress
 * during backup or issues encountered. In console mode, the activities are
 * simply echoed to the console to keep the user informed.
 */
public final class ConsoleClient implements BackupListener {
    /**
     * Set by -v; makes run print the source, target and server path, and makes syncFile print the
     * time taken after a successful sync.
     */
    private boolean verbose = false;
    /**
     * Set by -debug; makes syncFile also write the delta stream, hash map report and delta copy to
     * fixed files under C:\temp.
     */
    private boolean debug = false;
    /**
     * Set by -h; when non-null, syncFile writes the hash map report to this path after patching.
     */
    private String hashMapPath = null;
    /**
     * Set by -u; required only for the server URL paths in run.
     */
    private String userId = null;
    /**
     * Set by -p; required only for the server URL paths in run.
     */
    private String password = null;
    /**
     * Set by -pr, or by a positional argument ending in Profile.FILE_SUFFIX, in which case it
     * keeps the suffix; runProfileByName strips the suffix and onBackupCompleted saves the log
     * under this raw value.
     */
    private String profileName = null;
    /**
     * Loaded by runProfileByName and read later by onBackupCompleted and getServerIndex; stays
     * null in the other modes, so onBackupCompleted then skips the email step.
     */
    private Profile profile;
    /**
     * Log file reported through onLogFile while runProfile is set; it is read into the report and
     * deleted in onBackupCompleted.
     */
    private File logFile;
    /**
     * Set by -sp; the remote folder for a direct backup, and optional only with -saveProfile.
     */
    private String serverPath;
    /**
     * True only when a positional argument ends in Profile.FILE_SUFFIX; switches the listener
     * callbacks into quiet, report-producing profile mode.
     */
    private boolean runProfile = false;
    /**
     * Set by -tF; with sourceFolder it limits a profile run to one folder pair, and both must be
     * given together.
     */
    private File targetFolder = null;
    /**
     * Set by -sF; see targetFolder, since a lone -sF makes runProfileByName clear both and abort.
     */
    private File sourceFolder = null;

    /**
     * Builds one included folder from a console answer. The filter prompt uses minimum length 0,
     * so a blank filter is accepted. The server path is generated with the entries collected so
     * far passed in, so each new entry is added only after its server path is computed.
     */
    private void addIncludedPath(List<FolderEntry> includedFileHolders, String path) {
        FolderEntry oneFileHolder;
        String filterString = askValue("Filter (blank if none):", "", 0);
        File droppedFile = new File(path);
        oneFileHolder = new FolderEntry();
        oneFileHolder.setPath(droppedFile.getAbsolutePath());
        oneFileHolder.setServerPath(Profile.generateServerPath(droppedFile, includedFileHolders));
        oneFileHolder.setIncludeFilter(filterString);
        includedFileHolders.add(oneFileHolder);
    }

    /**
     * Outside profile mode only the elapsed time is logged. In profile mode it builds the report,
     * picks subject and recipient from status and errors, optionally emails, then appends the
     * report to the profile's saved log. runProfileByName also calls it directly with status -1
     * when the lock fails, so that case still yields a failure report.
     */
    @Override
	public final void onBackupCompleted(int status, long timeElapsed, int licenseType, int emailFlag, String errorRecipient) {
        // Logged in every mode, before the runProfile check.
        Logger2.log(20000, this, "Backup completed in " + FileUtils2.formatDuration(timeElapsed));
        if (runProfile) {
            long endTime = System.currentTimeMillis();
            // The start is derived backwards from the elapsed time; for example an end of 100000
            // ms with 20 ms elapsed gives a start of 99980.
            long startTime = endTime - timeElapsed;

            String profileName = this.profileName;
            String emailRecipient = errorRecipient;
            int emailFlg = emailFlag;

            BackupLogBuilder logBuilder = new BackupLogBuilder();
            // The last argument lets the client configuration decide whether log content is
            // included; the resulting text is both the email body and the saved log entry.
            BackupLogResult logResult = logBuilder.buildLog(status, logFile, startTime, endTime, true, licenseType, ClientConfig.getInstance().isLogEnabled());

            String messageBody = logResult.getLogText();

            if (this.profile != null) {
                String recipient = profile.getEmailRecipient(); // Replaced by emailRecipient on failure or errors, if given.
                // The index passed here is what getServerIndex returns, which is the lock status
                // ProfileLocker reports for this profile.
                String serverUrl = profile.getServerUrl(getServerIndex());
                String serverUrlStr = SyncriBoxApiClient.buildOperationUrl(serverUrl, "usps");

                String subject;

                // A negative status means the backup failed, such as the -1 passed after a lock
                // failure; zero or more is success, split further by whether the log recorded
                // errors.
                if (status < 0) {
                    // Failed
                    subject = Messages.getInstance().getFormatted("LOG_EMAIL_BACKUP_FAILURE", profile.getProfileName());
                    // A non-empty failure subject in the client configuration replaces the default
                    // message, after fillReportSubject fills in the profile name and server URL.
                    if (ClientConfig.getInstance().getFailureEmailSubject().length() > 0) {
                        subject = logBuilder.fillReportSubject(ClientConfig.getInstance().getFailureEmailSubject(), profile.getProfileName(), profile.getServerUrl());
                    }
                    // An explicit error recipient overrides the profile's recipient only on
                    // failure or errors, never on a clean success; an empty string, as passed
                    // after a lock failure, keeps the profile's recipient.
                    if (emailRecipient != null && !emailRecipient.isEmpty()) {
                        recipient = emailRecipient;
                    }
                } else {
                    // Success
                    if (!logResult.isErrorOccurred()) {
                        subject = Messages.getInstance().getFormatted("LOG_EMAIL_BACKUP_SUCCESS", profile.getProfileName());
                        // Same override rule as for failures: a configured success subject
                        // template wins over the default text.
                        if (ClientConfig.getInstance().getSuccessEmailSubject().length() > 0) {
                            subject = logBuilder.fillReportSubject(ClientConfig.getInstance().getSuccessEmailSubject(), profile.getProfileName(), profile.getServerUrl());
                        }
                    } else {
                        // Completed with errors.
                        subject = Messages.getInstance().getFormatted("LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS", profile.getProfileName());
                        // Configured subject template for a run that finished with errors.
                        if (ClientConfig.getInstance().getSuccessWithErrorsEmailSubject().length() > 0) {
                            subject = logBuilder.fillReportSubject(ClientConfig.getInstance().getSuccessWithErrorsEmailSubject(), profile.getProfileName(), profile.getServerUrl());
                        }
                        if (emailRecipient != null && !emailRecipient.isEmpty()) {
                            recipient = emailRecipient;
                        }
                    }
                }
                // A clean success needs both a non-negative status and no errors in the log.
                // Example: status 0 with errors and flag EMAIL_ON_FAILURE gives successCondition
                // false, so emailCondition is true and mail goes out if the profile allows email.
                boolean successCondition = (status >= 0 && !logResult.isErrorOccurred());
                // Flag 0 sends in every case; EMAIL_ON_SUCCESS and EMAIL_ON_FAILURE each send only
                // for their matching outcome; any other flag value sends nothing.
                boolean emailCondition = ((emailFlg == 0) || (emailFlg == ClientConfig.EMAIL_ON_SUCCESS && successCondition) || (emailFlg == ClientConfig.EMAIL_ON_FAILURE && !successCondition));
                boolean allowEmail = profile.isSendEmail() && emailCondition;
                if (allowEmail) {
                    // A runner with no listener is created just to send the notification through
                    // the server's operation URL with the profile's credentials.
                    BackupRunner bkpRunner = new BackupRunner(null);
                    bkpRunner.sendNotification(serverUrlStr, profile.getUserId(), profile.getPassword(), recipient, subject, messageBody);
                }
            }

            // Entries in the saved log are separated with CRLF whatever the platform.
            String lineSeparator = "\r\n";

            // Append the new log to the full log of the profile.
            StringBuffer fullLog = new StringBuffer(32000);
            // Two blank lines and a dashed rule separate this run's report from earlier entries
            // when saveLog adds it.
            fullLog.append(lineSeparator);
            fullLog.append(lineSeparator);
            fullLog.append("-------------------------------------------------------------------------").append(lineSeparator);
            fullLog.append(messageBody);

            // Uses the local copy of the field, the profile name as it was given on the command
            // line, not the Profile object's name.
            BackupLogBuilder.saveLog(profileName, fullLog);
            // The per-run log file is removed only after its text has gone into the report and the
            // saved log; it may be null if onLogFile was never called in profile mode.
            if (logFile != null) {
                logFile.delete();
            }
        }
    }

    /**
     * Not used in console mode; completion is handled in onBackupCompleted.
     */
    @Override
	public final void onBackupSummary(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {

    }

    /**
     * Used by -dir to dump a file to the given stream. The stream is flushed but not closed, since
     * the caller passes System.out.
     */
    private static void printFile(OutputStream out, File catFile) throws IOException {
        String message;

        // A missing path prints the message without a trailing newline and writes nothing else.
        if (!catFile.exists()) {
            message = "Invalid path.";
            out.write(message.getBytes());
            out.flush();
            return;
        } else {
            FileUtils.writeFileTo(catFile, out);
        }
    }

    /**
     * Loads the profile with the given file name, validates it and runs a
     * backup based on it.
     */
    private boolean runProfileByName(String profileNameToRunRightAway) {
        String profileNameToTest;
        File profileFile = null;
        BackupRunner runner;
        boolean backupIsBeingRunOnSelectedFolder;
        boolean results = false;

        String suffix = Profile.FILE_SUFFIX;
        // The caller passes the name with Profile.FILE_SUFFIX still attached; for a name made of
        // "nightly" followed by the suffix, "nightly" remains and is used to load the Profile.
        profileNameToTest = profileNameToRunRightAway.substring(0, profileNameToRunRightAway.length() - suffix.length());

        this.profile = new Profile(profileNameToTest);

        // profileFile is non-null only when the profile file is missing, so it acts both as the
        // not-found flag and as the path shown in the error.
        if (!profile.getProfileFile().exists()) {
            profileFile = profile.getProfileFile();
        } else {
            profileFile = null;
        }

        if (profileFile != null) {
            System.err.println("File " + profileFile.getAbsolutePath() + " not found. ");
            return false;
        } else if (!profile.isValid()) {
            System.err.println("Profile name " + profileNameToTest + " is not valid.");
            return false;
        }

        // Folder mode, which is passed to lock, is on only when both -sF and -tF were given.
        backupIsBeingRunOnSelectedFolder = ((targetFolder != null) && (sourceFolder != null));

        // Exactly one of the two folders given: both are cleared and the run stops before any lock
        // is taken, so no completion report is produced.
        if ((targetFolder == null && sourceFolder != null) || (targetFolder != null && sourceFolder == null)) {
            targetFolder = null;
            sourceFolder = null;
            Logger2.log(40000, this, "-sF and -tF command line arguments must be used together.");
            return false;
        }

        // Passing this as the listener routes the runner's events back into the callbacks below,
        // which are in profile mode here.
        runner = new BackupRunner(this);
        runner.verbose = true;

        // =========================================================================================
        // Locks the profile. If that fails, report it to the user
        // =========================================================================================
        if (!profile.lock(backupIsBeingRunOnSelectedFolder)) {
            // On lock failure a completion with status -1 and 20 ms elapsed is reported, so the
            // failure email and saved log entry still happen under the profile's email option.
            Logger2.log(40000, this, "Unable to lock profile " + profile.getProfileName());
            onBackupCompleted(-1, 20, -1, profile.getEmailOption(), "");
            return false;
        }
        // =========================================================================================

        try {
            // Any non-negative return from runBackup counts as success; a negative one leaves
            // results false.
            if (runner.runBackup(profile, sourceFolder, targetFolder, true) >= 0) {
                results = true;
            } else {
                results = false;
            }
        } catch (Throwable e) {
            // Any throwable, Errors included, is only logged so that the code still reaches unlock
            // below; results stays false.
            Logger2.log(40000, this, e.getMessage(), e);
        }

        // =========================================================================================
        // Release the profile lock
        // =========================================================================================
        if (!profile.unlock()) {
            // A failed unlock is only logged and does not change the returned result.
            Logger2.log(40000, this, "Unable to release profile lock for: " + profile.getProfileName());
        }
        // =========================================================================================

        return results;
    }

    /**
     * Prints information associated with the JVM environment
     */
    private static void printEnvironment() {
        String aProp;
        Enumeration<Object> en;
        List<String> keyValPairs = new ArrayList<>();

        // Every system property key is read and paired with its value as "key: value".
        en = System.getProperties().keys();
        while (en.hasMoreElements()) {
            aProp = en.nextElement().toString();
            keyValPairs.add(aProp + ": " + System.getProperty(aProp));
        }
        // Sorting the strings orders the output alphabetically by key, since each entry starts
        // with its key.
        Collections.sort(keyValPairs);

        for (int i = 0; i < keyValPairs.size(); i++) {
            // Each pair is logged at level 20000 under the "EnvSettings" source rather than
            // printed to the console.
            Logger2.log(20000, "EnvSettings", keyValPairs.get(i));
        }
    }

    /**
     * Synchronizes the source file with the target file. The target file is
     * broken down into checksums and then compared with all the shifting
     * windows of the source file. The delta information is written to a
     * temporary file then, using the delta file, the target file is updated.
     */
    private boolean syncFile(String sourcePath, String targetPath, StringBuffer errorMessage) throws IOException {
        ChecksumUtils csUtils;
        File sourceFile;
        File targetFile;
        File tempFile;
        File deltaFile;
        List<BlockHash> fullBlocks;
        BlockChecksum[] md5Info;
        Map<Integer, List<BlockHash>> hMap;
        long ts1;
        int blockSize;
        int totalBlocks;
        BufferedOutputStream out = null;
        FileOutputStream fOutWriteCheck = null;
        String sourceMd5;
        String rebuiltMd5;

        csUtils = new ChecksumUtils();
        sourceFile = new File(sourcePath);
        targetFile = new File(targetPath);

        // With no target there is nothing to diff against, so the source is copied whole and no
        // delta or MD5 check is done.
        if (!targetFile.exists()) {
            FileUtils2.copyFile(sourceFile, targetFile);
            System.out.println("Target file was not available. A simple file copy was performed.");
            return true;
        }

        // The rebuilt file goes beside the target, named by the current time in milliseconds, so
        // the final rename stays inside the target's directory.
        tempFile = new File(targetFile.getParent(), System.currentTimeMillis() + ".tmp");
        deltaFile = TempFiles.getInstance().createTempFile("deltaf_");
        ts1 = System.currentTimeMillis();

        // Compute block size then create a BlockHash of both files
        blockSize = ChecksumUtils.blockSizeFor(sourceFile.length(), targetFile.length());
        // The printed block count is for the source length, though the checksums below are
        // computed over the target.
        System.out.println("Block size: " + blockSize + ", total blocks: " + ChecksumUtils.blockCount(sourceFile.length(), blockSize));
        // Checksums come from the target, the file being updated; the source is then scanned
        // against them.
        md5Info = csUtils.checksumFile(targetFile, blockSize);
        hMap = csUtils.buildHashMap(md5Info);
        fullBlocks = ChecksumUtils.collectHolders(hMap, (byte) 3);
        // Number of target blocks, handed to findMatches as the total to match against.
        totalBlocks = md5Info.length;
        // Scans the source against the map built from the target; hMap is then reused by
        // writeDeltaFile and the reports.
        csUtils.findMatches(sourceFile, hMap, blockSize, null, totalBlocks, false, true);
        // The debug stream is only opened here, so writeDeltaFile gets a null stream unless -debug
        // was given.
        if (debug) {
            fOutWriteCheck = new FileOutputStream("c:\\temp\\debug.txt");
            out = new BufferedOutputStream(fOutWriteCheck);
        }
        // The delta describes the source in terms of matched target blocks plus literal data.
        csUtils.writeDeltaFile(sourceFile, deltaFile, hMap, fullBlocks, blockSize, out);

        // Closing the buffered stream also closes the underlying file stream opened for debug.
        if (debug) {
            csUtils.writeReport(hMap, new File("C:\\temp\\hashMap.txt"));
            FileUtils2.copyFile(deltaFile, new File("C:\\temp\\delta.txt"));
            out.close();
        }

        // The target is read but left untouched; the patched result goes to tempFile until the MD5
        // check below passes.
        csUtils.patchFile(md5Info, blockSize, deltaFile, targetFile, tempFile);

        // Written after patching, so the report reflects the matches the delta was built from.
        if (hashMapPath != null) {
            csUtils.writeReport(hMap, new File(hashMapPath));
        }

        /**
         * Now that the work is complete, simply check MD5 signatures of the
         * two files checking for differences. If signatures match, then
         * rename tempFile to the real file
         */
        try {
            sourceMd5 = FileUtils.computeMd5(sourceFile);
            rebuiltMd5 = FileUtils.computeMd5(tempFile);
            // The rebuilt file must equal the source exactly; otherwise the target is kept and the
            // temp file removed.
            if (sourceMd5.equals(rebuiltMd5)) {
                // The target is deleted before the rename because File.renameTo onto an existing
                // file behaves differently across platforms.
                if (!targetFile.delete()) {
                    errorMessage.append("Unable to delete target file " + targetFile.getAbsolutePath());
                } else {
                    if (!tempFile.renameTo(targetFile)) {
                        errorMessage.append("Unable to rename " + tempFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath() + ", will copy it.");
                        // Fallback when the rename fails: the content is copied and the temp file
                        // is deleted at JVM exit, but the method still returns false with the
                        // message set.
                        FileUtils2.copyFile(tempFile, targetFile);
                        tempFile.deleteOnExit();
                    } else {
                        if (verbose) {
                            System.out.println("Successfully synchronized file in " + FileUtils2.formatDuration(System.currentTimeMillis() - ts1));
                        }
                        return true;
                    }
                }
            } else {
                errorMessage.append("MD5 signatures do not match.");
                tempFile.delete();
            }
        } catch (CodedException e) {
            // A failure computing either MD5 is only logged; the method returns false and the
            // caller prints errorMessage, which may be empty here.
            Logger2.log(40000, this, e.getMessage());
        }
        return false;
    }

    /**
     * Parses all arguments first, then runs the first matching action. It returns 100 for invalid
     * options and most missing or bad inputs, and 3 for informational actions and for a missing
     * source. A profile run returns 1 on success and 2 on abort. Every direct file or server run
     * returns 2 whatever its outcome.
     */
    public final int run(String[] args) {
        String arg;
        String sourceFile = null;
        String targetFile = null;
        int currentArgumentNumber = 0;
        int argType;
        boolean useCompression = true;
        boolean eVersioning = false;
        boolean twoWay = false;
        boolean saveProfile = false;
        boolean createProfile = false;
        String encryptionKey = "";
        boolean showVersion = false;
        boolean showEnv = false;
        boolean deleteFilesFromServer = false;
        String cat = null;

        // Options that take a value consume the next argument only if one exists. Example: "-u" as
        // the last argument matches no value branch, falls through to the invalid-parameter branch
        // and returns 100.
        for (int i = 0; i < args.length; i++) {
            arg = args[i];
            argType = 0; // 2 for positional args

            /**
             * Check permissible command line arguments
             */
            if (arg.startsWith("-")) {
                if (arg.equals("-h") && i + 1 < args.length) {
                    hashMapPath = args[++i];
                } else if (arg.equals("-u") && i + 1 < args.length) {
                    userId = args[++i];
                } else if (arg.equals("-sF") && i + 1 < args.length) {
                    sourceFolder = new File(args[++i]);
                } else if (arg.equals("-tF") && i + 1 < args.length) {
                    targetFolder = new File(args[++i]);
                } else if (arg.equals("-p") && i + 1 < args.length) {
                    password = args[++i];
                } else if (arg.equals("-pr") && i + 1 < args.length) {
                    profileName = args[++i];
                } else if (arg.equals("-sp") && i + 1 < args.length) {
                    this.serverPath = args[++i];
                } else if (arg.equals("-ep") && i + 1 < args.length) {
                    encryptionKey = args[++i];
                } else if (arg.equals("-v")) {
                    verbose = true;
                } else if (arg.equals("-debug")) {
                    debug = true;
                } else if (arg.equals("-nocompression")) {
                    useCompression = false;
                } else if (arg.equals("-twoway")) {
                    twoWay = true;
                } else if (arg.equals("-enableVersioning")) {
                    eVersioning = true;
                } else if (arg.equals("-saveProfile")) {
                    saveProfile = true;
                } else if (arg.equals("-createProfile")) {
                    createProfile = true;
                } else if (arg.equals("-deleteFilesFromServer")) {
                    deleteFilesFromServer = true;
                } else if (arg.equals("-ver")) {
                    showVersion = true;
                } else if (arg.equals("-dir") && i + 1 < args.length) {
                    // Unlike the other value options, the following argument is not skipped, so
                    // the loop also processes it on its next pass.
                    cat = args[i + 1];
                } else if (arg.equals("-showenv")) {
                    showEnv = true;
                } else if (arg.equals("-console") || arg.equals("-allowMonitoring")) {
                    // Accepted only so that they are not reported as invalid; they have no effect
                    // here.
                    continue;
                } else {
                    // An unknown option stops everything before any action runs.
                    System.out.println("ERROR: Invalid parameter: " + arg);
                    return 100;
                }
            } else if (arg.endsWith(Profile.FILE_SUFFIX)) {
                // A profile file argument is not counted as a positional, so source and target can
                // still follow it.
                this.profileName = arg;
                this.runProfile = true;
            }
            /**
             * If previous checks failed, then the argument must be either
             * [SourcePath] or [TargetPath]
             */
            else if (currentArgumentNumber == 0) {
                // The first other positional is the source and the second the target; later ones
                // leave argType at 0 and are ignored.
                sourceFile = arg;
                argType = 2;
            } else if (currentArgumentNumber == 1) {
                targetFile = arg;
                argType = 2;
            }

            if (argType == 2) {
                currentArgumentNumber++;
            }
        }

        // Informational actions win in this order, version, environment, profile creation, then
        // file dump, and each skips all backup work.
        if (showVersion) {
            System.out.println("Syncrify client version: " + BuildInfo.getInstance().getVersion());
            System.out.println("Copyright, Example Software Ltd.");
            return 3;
        } else if (showEnv) {
            printEnvironment();
            return 3;
        } else if (createProfile) {
            createProfileInteractive();
            return 3;
        } else if (cat != null) {
            File catFile = new File(cat);
            try {
                printFile(System.out, catFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 3;
        }

        /**
         * Run a profile given on the command line
         */
        if (runProfile && sourceFile == null && targetFile == null) {
            boolean aborted;

            // A profile run happens only when no source or target positional was given; otherwise
            // run falls through to the direct path with runProfile still set, which keeps onInfo
            // and onStatus quiet.
            Logger2.log(20000, this, "Executing " + profileName);
            aborted = !runProfileByName(profileName);
            Logger2.log(20000, this, "Finished executing " + profileName);

            // runProfileByName returns false for a missing or invalid profile, bad folder options,
            // lock failure or backup failure, all mapped to 2.
            if (aborted) {
                return 2;
            } else {
                return 1;
            }
        }

        if (sourceFile == null) {
            System.err.println("ERROR: Source file/folder name is missing");
            printUsage();
            return 3;
        } else if (targetFile == null) {
            System.err.println("ERROR: Target server name is missing");
            printUsage();
            return 100;
        } else if (!saveProfile && (serverPath == null)) {
            System.err.println("ERROR: Server path is missing");
            printUsage();
            return 100;
        }

        File path = new File(sourceFile);
        if (!path.exists()) {
            System.out.println("ERROR: Source file: " + sourceFile + " not found. Cannot continue.");
            printUsage();
            return 100;
        }

        if (verbose) {
            System.out.println("Source File: " + sourceFile);
            System.out.println("Target File: " + targetFile);
            System.out.println("Server path: " + serverPath);
        }

        BackupRunner runner;
        // Timing covers every remaining path, including failures, and is always printed at the
        // end.
        long ts1 = System.currentTimeMillis();
        try {
            boolean isUrl;
            ConsoleClient client = this;

            // Only an http: or https: prefix, in any case, selects server mode; anything else is
            // treated as a local target path and synchronised with syncFile, which needs no
            // credentials.
            isUrl = (targetFile.toLowerCase().startsWith("http:") || targetFile.toLowerCase().startsWith("https:"));

            if (!isUrl) {
                // Local target: synchronize the two files directly
                try {
                    boolean rv;
                    StringBuffer errorMsg = new StringBuffer();
                    // client is this object, so syncFile sees the verbose, debug and hashMapPath
                    // flags parsed above.
                    rv = client.syncFile(sourceFile, targetFile, errorMsg);
                    if (!rv) {
                        System.out.println(errorMsg.toString());
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            } else if (client.userId == null || client.userId.trim().length() == 0) {
                System.err.println("User ID is missing. Cannot continue.\r\n");
                client.printUsage();
            } else if (client.password == null || client.password.trim().length() == 0) {
                System.err.println("Password is missing. Cannot continue.\r\n");
                client.printUsage();
            } else if (client.profileName == null || client.profileName.trim().length() == 0) {
                System.err.println("Profile name is missing. Cannot continue.\r\n");
                client.printUsage();
            } else if (!saveProfile && (serverPath == null || serverPath.trim().length() == 0)) {
                System.err.println("Server path is missing. Cannot continue.\r\n");
                client.printUsage();
            } else {
                File srcFile;

                srcFile = new File(sourceFile);
                if (!srcFile.exists()) {
                    System.err.println("Source file/folder " + sourceFile + " not found. Cannot continue.");
                    client.printUsage();
                } else if (saveProfile) {
                    Profile profile;
                    String userId = client.userId;
                    String password = client.password;
                    String profileName = client.profileName;
                    boolean compress = useCompression;
                    boolean twoWaySync = twoWay;
                    boolean enableVersioning = eVersioning;
                    FolderEntry folderEntry;
                    List<FolderEntry> folders;

                    // Create default settings within the profile object
                    profile = new Profile(profileName);
                    profile.setUserId(userId);
                    profile.setProfileName(profileName);
                    profile.setCompressionEnabled(compress);
                    profile.setPassword(password);
                    // With versioning on, files are kept on the server instead of being deleted.
                    profile.setDeleteFromServer(!enableVersioning); // enable versioning then no file delete
                    profile.setTwoWaySync(twoWaySync ? 1 : 0);
                    // 10000000 versions acts as the "keep versions" setting; 0 turns versioning
                    // off, the same values createProfileInteractive uses.
                    profile.setVersionsToKeep((enableVersioning) ? 10000000 : 0);
                    profile.setEncryptionKey(encryptionKey);
                    profile.setServerUrl(targetFile);
                    profile.setSendEmail(true);

                    folderEntry = new FolderEntry();
                    folderEntry.setPath(srcFile.getAbsolutePath());
                    // An explicit -sp wins; otherwise a server path is generated from the source
                    // folder.
                    if (serverPath != null && serverPath.trim().length() != 0) {
                        folderEntry.setServerPath(serverPath);
                    } else {
                        folderEntry.setServerPath(Profile.generateServerPath(srcFile, profile.getIncludedFolders()));
                    }
                    folders = profile.getIncludedFolders();
                    // The entry is added to the list that getIncludedFolders returns, before save.
                    folders.add(folderEntry);
                    // Save to profile store
                    profile.save(false);
                    System.out.println("Profile '" + client.profileName + "' has been saved successfully.");
                } else {
                    String userId = client.userId;
                    String password = client.password;
                    String profileName = client.profileName;
                    boolean compress = useCompression;
                    int backupId;
                    int versionLimit = eVersioning ? 10000000 : 0;

                    // Start backup
                    runner = new BackupRunner(client);

                    // A positive backup ID means the server accepted the job; otherwise no file is
                    // sent and nothing further is printed here. The offset is the local time
                    // zone's UTC offset in milliseconds at this moment.
                    if ((backupId = runner.startBackupJob(targetFile, userId, password, 1, encryptionKey, profileName, versionLimit, TimeZone.getDefault().getOffset(System.currentTimeMillis()), 0, null,
                                    false, 0, deleteFilesFromServer, 0)) > 0) {
                        // Run backup
                        runner.setSynchronizeFiles(twoWay);
                        Profile profile = new Profile(profileName);
                        // After backupFile sends the source, endJob closes the job with the bytes
                        // the runner reports as transferred.
                        runner.backupFile(profile, backupId, compress, userId, password, profileName, srcFile, targetFile, serverPath, new ArrayList<String>(), null, encryptionKey, "", false, 0, 1, null, 0, 0, false);

                        // Finish backup
                        runner.endJob(1, backupId, targetFile, runner.getBytesTransferred(), userId, profileName);
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable from the direct paths is logged; the duration is still printed and 2
            // returned.
            Logger2.log(40000, this, "Top-Level exception: " + e.getMessage(), e);
        }
        long ts2 = System.currentTimeMillis();
        System.out.println("Processing completed in " + FileUtils2.formatDuration(ts2 - ts1));
        return 2;
    }

    /**
     * Prints the command line usage
     */
    public static void printUsage() {
        System.out.println("java -jar syncrifyClient.jar -console [OPTIONS] [SourceFile] [TargetFile|RomoteURL]\r\n" + "java -jar syncrifyClient.jar -console [OPTIONS] [SourceDirectory] [TargetDirectory|RemoteURL]\r\n\r\n"
                        + "Available Options:\r\n\t-p:  Password\r\n\t-pr: Profile name\r\n\t-sp: Server path\r\n" + "\t-u:  User Id\r\n\t-ep: Password for encryption. File are not encrypted on the server if skipped\r\n"
                        + "\t-nocompression: When present compression is NOT used \r\n\t-enableVersioning: Enables versioning \r\n" + "\t-twoway: Enables two-way sync \r\n\t-saveProfile: Won't run any backup but will save a profile template \r\n"
                        + "\t-createProfile: Prompts the user a set of questions and creates a profile file \r\n" + "\t-v:  Verbose\r\n");
    }

    /**
     * Asks the user which folders to exclude from backup
     */
    private List<ExcludedPath> askExcludedPaths(List<FolderEntry> includedFolders) {
        String oneList;
        List<ExcludedPath> excludedList;

        printHeader("Specify folders/file to exclude");
        excludedList = new ArrayList<>();
        // At most 50 exclusions are collected; a null from askPath (blank, "x", or a declined
        // non-existing path) ends the list early.
        for (int i = 0; i < 50; i++) {
            oneList = askPath("Excluded path:", "");
            if (oneList == null) {
                break;
            } else {
                ExcludedPath anExcludedFolder;

                anExcludedFolder = new ExcludedPath();
                anExcludedFolder.setPath(oneList);
                // Entries with a blank server path are skipped. Example: included "/data" with
                // server path "data" and exclusion "/data/tmp" gives target name "data". When
                // several included paths match, the last one in the list wins.
                for (FolderEntry folder : includedFolders) {
                    FolderEntry includedFileHolder;
                    includedFileHolder = folder;
                    if (includedFileHolder.getServerPath() != null && !includedFileHolder.getServerPath().isEmpty()) {
                        if (oneList.startsWith(includedFileHolder.getPath())) {
                            anExcludedFolder.setTargetName(includedFileHolder.getServerPath());
                        }
                    }
                }

                excludedList.add(anExcludedFolder);
            }
        }
        return excludedList;
    }

    /**
     * Asks the user which folders to include in backup
     */
    private List<FolderEntry> askIncludedPaths() {
        String path;
        List<FolderEntry> includedFileHolders = new ArrayList<>();

        printHeader("Specify folders/file you want to backup");
        // A null first answer does not stop the prompts; the "Additional path" loop still runs.
        path = askPath("Path:", "");
        if (path != null) {
            addIncludedPath(includedFileHolders, path);
        }
        // Up to 50 more paths; a null or empty answer ends the list.
        for (int i = 0; i < 50; i++) {
            path = askPath("Additional path:", "");
            if (path == null || path.length() == 0) {
                break;
            } else {
                if (path != null) {
                    addIncludedPath(includedFileHolders, path);
                }
            }
        }
        return includedFileHolders;
    }

    /**
     * Acquires a path from the user
     * 
     * @param message
     *            The message to print on the console to assist the user
     * @param defaultVal
     *            The default value of the path
     * @return The path acquired form the user
     */
    private String askPath(String message, String defaultVal) {
        String str;

        // Minimum length 0, so an empty answer is accepted here and then means "done".
        str = askValue(message, defaultVal, 0);
        // "x" in any case, or an empty answer, returns null, which callers treat as the end of
        // their list.
        if (str.equalsIgnoreCase("x") || str.length() == 0) {
            return null;
        } else {
            File file;
            String answer;

            file = new File(str);
            if (file.exists()) {
                return str;
            } else {
                System.out.println(getPadding() + "You entered a non-existing path. Would you like to add it anyway?");
                // At least one character is required; only "y" in any case keeps the path. Any
                // other answer returns null, which also ends the caller's list.
                answer = askValue("Y or N:", "", 1);
                if (answer.equalsIgnoreCase("y")) {
                    return str;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Acquires the details of a profile from the user
     */
    private void createProfileInteractive() {
        Profile profile;
        String profileName;

        printHeader("Creating a new profile");
        profileName = askValue("Profile name:", "", 1);
        // An existing profile is never overwritten; the user is pointed at its file and nothing is
        // asked further.
        if (Profile.exists(profileName)) {
            profile = new Profile(profileName);
            System.out.println("Error: Profile already exists with this name. Refer to " + profile.getProfileFile().getAbsolutePath());
            return;
        } else {
            String serverUrl;
            String userId;
            String password;

            // Minimum lengths reject obviously short answers, for example a server URL under 7
            // characters or a login under 3; after 30 rejections askValue returns an empty string.
            serverUrl = askValue("Server URL:", "", 7);
            userId = askValue("Login email:", "", 3);
            password = askValue("Password:", "", 1);
            profile = new Profile(profileName);
            profile.setServerUrl(serverUrl);
            profile.setUserId(userId);
            profile.setPassword(password);
            // All the above are required
            profile.setIncludedFolders(askIncludedPaths());
            profile.setExcludedPaths(askExcludedPaths(profile.getIncludedFolders()));

            printHeader("Advanced options. Default value appears in brackets");
            String value;
            // Each advanced option is on only when the answer equals "y" ignoring case; the
            // default shown to readInput is Y for compression, deletion and email, and N for
            // locked files and versioning.
            value = askValue("Compress data:", "Y", 1);
            profile.setCompressionEnabled(value.equalsIgnoreCase("y"));

            value = askValue("Delete files:", "Y", 1);
            profile.setDeleteFromServer(value.equalsIgnoreCase("y"));

            value = askValue("Backup locked files:", "N", 1);
            profile.setBackupLocked(value.equalsIgnoreCase("y"));

            value = askValue("Enable versioning:", "N", 1);
            // Same encoding as run: 10000000 versions when enabled, 0 when not.
            profile.setVersionsToKeep(value.equalsIgnoreCase("y") ? 10000000 : 0);

            value = askValue("Send email:", "Y", 1);
            profile.setSendEmail(value.equalsIgnoreCase("y"));

            String emailAddr;
            // May be left blank; onBackupCompleted uses this as the default recipient.
            emailAddr = askValue("Email recipient:", "", 0);
            profile.setEmailRecipient(emailAddr);

            value = askValue("Encryption key:", "", 0);
            profile.setEncryptionKey(value);

            // Save profile
            profile.save(false);
            System.out.println("Profile saved to " + profile.getProfileFile().getAbsolutePath());
        }
    }

    /**
     * Asks the user for a value until one with at least minLength characters
     * is entered. Gives up after 30 attempts and returns an empty string.
     */
    private static String askValue(String fieldName, String defaultValue, int minLength) {
        String answer;

        for (int i = 0; i < 30; i++) {
            // The prompt is padded to 25 columns so answers line up across questions.
            answer = FileUtils2.readInput(FileUtils2.padRight(fieldName, 25, ' '), defaultValue);
            // With minLength 0 the first answer is always accepted; with 7, for example, "http:/"
            // is rejected and asked again.
            if (answer.length() >= minLength) {
                return answer;
            }
            // The retry message is indented to the same column as the answers.
            System.out.println(FileUtils2.padRight("", 25, ' ') + " Incorrect value. Try again...");
        }
        return "";
    }

    /**
     * Prints a heading on the console
     */
    private void printHeader(String str) {
        // The heading is framed above and below by repeatChar lines sized to the heading's length.
        System.out.println(getPadding() + FileUtils2.repeatChar("", str.length(), '-'));
        System.out.println(getPadding() + str);
        System.out.println(getPadding() + FileUtils2.repeatChar("", str.length(), '-'));
    }

    /**
     * Returns the padding printed in front of console messages
     */
    private static String getPadding() {
        // Matches the 25-column prompt width of askValue, with one more space when that padding is
        // non-empty, so messages start at the answer column.
        String spaces = FileUtils2.padRight("", 25, ' ');
        if (spaces.length() > 0)
            spaces += " ";
        return spaces;
    }

    @Override
    public final void onError(String errMsg) {
        // Errors reach stderr in every mode, including profile runs.
        System.err.println(errMsg);
    }

    @Override
    public final void onInfo(String infoMsg) {
        // Info messages are shown only outside profile mode, where nothing else reports progress.
        if (!runProfile) {
            System.out.println(infoMsg);
        }
    }

    @Override
    public final void onLogFile(File logFile) {
        // Only a profile run keeps the file, since only then does onBackupCompleted read it and
        // delete it.
        if (runProfile) {
            this.logFile = logFile;
        }
    }

    @Override
    public final void onStatus(String msg) {
        // Status is always written to the client log; the console echo is suppressed in profile
        // mode.
        ClientLog.getInstance().write(msg);
        if (!runProfile) {
            System.out.println(msg);
        }
    }

    @Override
    public final void onFileProcessed(String fileName, int type, long size) {
        // Type codes map to console lines: 4 deleted, 3 whole file, 5 restored, 2 partial file;
        // any other code prints nothing. These lines appear in every mode.
        if (type == 4) {
            System.out.println(fileName + " - deleted");
        } else if (type == 3) {
            System.out.println(fileName + " - entire file" + " (" + size + " bytes)");
        } else if (type == 5) {
            System.out.println(fileName + " - restored");
        } else if (type == 2) {
            System.out.println(fileName + " - partial file" + " (" + size + " bytes)");
        }
    }

    /**
     * Step tracking is not shown in console mode.
     */
    @Override
    public final void setCurrentIndex(int stepNo) {
    }


    /**
     * Percentage progress is not shown in console mode.
     */
    @Override
    public final void onProgress(int percComplete) {

    }

    /**
     * Returns the lock status of the current profile
     */
    @Override
	public final int getServerIndex() {
        int rv;

        // The value is the profile's lock status from ProfileLocker; onBackupCompleted passes it
        // to getServerUrl as the server index. It relies on profile having been set by
        // runProfileByName.
        rv = ProfileLocker.getInstance().lockStatus(profile);
        return rv;
    }

    @Override
	public final boolean isCancelled() {
        // The console client offers no way to cancel, so a running backup is never told to stop.
        return false;
    }

    @Override
	public final boolean isAborted() {
        // Likewise never reports an abort to the runner.
        return false;
    }
}
