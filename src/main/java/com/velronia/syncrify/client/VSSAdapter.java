package com.velronia.syncrify.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import logging.Logger2;
import util.OsUtils;

/**
 * Makes and releases shadow copies (Volume Shadow Copy Service) so that files in use can be read
 * as they stood at one moment. Windows only: the shadow copy is made through WMI
 * (Win32_ShadowCopy, with Windows PowerShell) and read through a directory link to its device
 * in the temp folder; this needs administrator rights. Elsewhere initialize reports that VSS is
 * not available.
 */
public final class VSSAdapter {
	
	/** Set by the caller once initialize has succeeded in this process. */
	public static boolean initialized = false;
	
	public VSSAdapter() {
	}
	
	/**
	 * Checks that shadow copies can be made here.
	 * 
	 * @param selectComponents backup-state flag of the native VSS API; shadow copies made
	 *        through WMI take no such option
	 * @param bootableSystemState backup-state flag of the native VSS API, likewise unused here
	 * @throws VssException when not on Windows or the VSS service is missing
	 */
	public void initialize(boolean selectComponents, boolean bootableSystemState) throws VssException {
		if (!OsUtils.isWindows())
			throw new VssException("Volume Shadow Copy is only available on Windows (" + System.getProperty("os.name") + ").");
		// -ErrorAction Stop makes a missing service a terminating error, so powershell.exe exits
		// non-zero and run throws.
		runPowerShell("Get-Service -Name VSS -ErrorAction Stop | Out-Null");
	}
	
	/**
	 * Makes a shadow copy of the volume that holds the folder.
	 * 
	 * @return the shadow copy, whose path is the folder in the copy
	 */
	public ShadowVolume createVSSVolume(File folder) throws VssException {
		if (!OsUtils.isWindows())
			throw new VssException("Volume Shadow Copy is only available on Windows.");
		Path path = folder.getAbsoluteFile().toPath();
		Path root = path.getRoot();
		if (root == null)
			throw new VssException("No volume found for " + folder.getAbsolutePath());
		// quote keeps the root path one single-quoted PowerShell literal. The script prints two
		// lines, the shadow ID and then the device object. A non-zero ReturnValue prints the code
		// and exits with 1, which run turns into a VssException.
		List<String> output = runPowerShell(
				"$r = ([WMICLASS]'root\\cimv2:Win32_ShadowCopy').Create('" + quote(root.toString()) + "', 'ClientAccessible'); "
				+ "if ($r.ReturnValue -ne 0) { Write-Output ('Win32_ShadowCopy.Create returned ' + $r.ReturnValue); exit 1 }; "
				+ "$s = Get-WmiObject Win32_ShadowCopy | Where-Object { $_.ID -eq $r.ShadowID }; "
				+ "Write-Output $s.ID; Write-Output $s.DeviceObject");
		// Fewer than two non-empty lines means no ID or device could be read back.
		if (output.size() < 2)
			throw new VssException("No shadow copy reported for " + root + ": " + output);
		String shadowId = output.get(0).trim();
		String device = output.get(1).trim();
		// The ID loses every character that is not a letter or digit, so the link name is a plain
		// file name. For example "{AB-12}" gives "vssAB12".
		File link = new File(System.getProperty("java.io.tmpdir"), "vss" + shadowId.replaceAll("[^0-9A-Za-z]", ""));
		try {
			// mklink is a cmd built-in, so it runs through cmd /c. The trailing backslash makes
			// the link point at the root directory of the shadow volume.
			run(List.of("cmd", "/c", "mklink", "/d", link.getAbsolutePath(), device + "\\"));
		} catch (VssException e) {
			// Without the link the shadow copy cannot be read, so it is deleted rather than left
			// behind. The mklink error is then rethrown.
			deleteShadowCopy(shadowId);
			throw e;
		}
		// Example: folder C:\data\docs on root C:\ gives data\docs, so the path is
		// <link>\data\docs. The root itself maps to the link path.
		String relative = root.relativize(path).toString();
		String shadowPath = relative.length() == 0 ? link.getAbsolutePath() : link.getAbsolutePath() + File.separator + relative;
		Logger2.log(10000, this, "Shadow copy " + shadowId + " of " + root + " is read through " + link.getAbsolutePath());
		return new ShadowVolume(shadowId, link, shadowPath);
	}
	
	/**
	 * Removes the link to the shadow copy and deletes the shadow copy.
	 */
	public void releaseVSSVolume(ShadowVolume volume) throws VssException {
		try {
			// The link is deleted before the shadow copy. Deleting a symbolic link removes only
			// the link, not the files it points at.
			Files.deleteIfExists(volume.getLink().toPath());
		} catch (IOException e) {
			throw new VssException("Unable to remove the link " + volume.getLink() + ". " + e.getMessage(), e);
		}
		// This is not reached when removing the link fails; the shadow copy then stays.
		deleteShadowCopy(volume.getShadowId());
	}
	
	private void deleteShadowCopy(String shadowId) throws VssException {
		// An ID that matches no shadow copy deletes nothing and does not fail.
		runPowerShell("Get-WmiObject Win32_ShadowCopy | Where-Object { $_.ID -eq '" + quote(shadowId) + "' } | ForEach-Object { $_.Delete() }");
	}
	
	private static String quote(String text) {
		return text.replace("'", "''");
	}
	
	private static List<String> runPowerShell(String script) throws VssException {
		return run(List.of("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script));
	}
	
	/**
	 * Runs the command and returns the lines it printed.
	 * 
	 * @throws VssException when it cannot be run or ends with a non-zero exit code
	 */
	private static List<String> run(List<String> command) throws VssException {
		try {
			// Error output is merged into standard output, so one read drains both and error text
			// ends up in the exception message. Reading everything before waitFor keeps a full
			// pipe from blocking the process.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(bytes);
			}
			int exitCode = process.waitFor();
			String text = bytes.toString(Charset.defaultCharset());
			if (exitCode != 0)
				throw new VssException(command.get(0) + " ended with code " + exitCode + ": " + text.trim());
			List<String> lines = new ArrayList<String>();
			// Blank lines are dropped, so callers index only non-empty lines.
			for (String line : text.split("\\r?\\n")) {
				if (line.trim().length() > 0)
					lines.add(line);
			}
			return lines;
		} catch (IOException e) {
			throw new VssException("Unable to run " + command.get(0) + ". " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the exception is thrown.
			Thread.currentThread().interrupt();
			throw new VssException("Interrupted while running " + command.get(0) + ".", e);
		}
	}
}
