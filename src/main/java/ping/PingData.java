/*
 * Holds the data a client sends to a server in a ping and reads the server's reply, both as XML
 * through XmlSerializable. The setters and addProfile fill the fields. toXml then builds a fresh
 * PingDataC2S document with one element per field and a profiles list. parse loads a reply and
 * takes only its return code, payload and ping id from it. Because parse overwrites pingId, a
 * later toXml sends back the id that came in the reply.
 */
package ping;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import data.Profile;
import logging.Logger2;
import util.FileUtils2;
import xml.XmlSerializable;

public final class PingData extends XmlSerializable {
	
	private boolean enabled;
	private boolean remoteAdminAllowed;
	
	private String hostName;
	private long pingId;
	private int maxClientThread;
	private long runningSince;
	private String tempPathOnClient;
	private int buildNumber;
	private List<Profile> profiles;
	private String managedDataResult;

	/**
	 * Empty until parse reads a reply.
	 */
	private String payload;
	/**
	 * Starts at 1 before any reply; parse sets it to 0 when the reply has no returnCodeS2C.
	 */
	private int returnCode;
	
	public PingData() {
		System.currentTimeMillis();
		payload = "";
		profiles = new ArrayList<Profile>();
		returnCode = 1;
	}
	
	public final void addProfile(Profile theProfile) {
		profiles.add(theProfile);
	}

	public final String getManagedDataResult() {
		return managedDataResult;
	}

	public final String getPayload() {
		return payload;
	}

	public final int getReturnCode() {
		return returnCode;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean isRemoteAdminAllowed() {
		return remoteAdminAllowed;
	}

	public final boolean parse(String xml) {
		// When loading fails, false is returned and the previous return code, payload and ping id
		// stay as they were.
		if (!super.load(FileUtils2.prepareXml(xml)))
			return false;
		
		returnCode = super.getInt("returnCodeS2C", 0);
		payload = super.getString("payload");
		// -100 marks a reply without a ping id, and toXml will send that value back.
		pingId = super.getLong("pingId", -100);
		
		return true;
	}
	
	/**
	 * Each profile becomes a profile element with lastRun, nextRun, profileName, serverHost and
	 * uid in that order; with no profiles, an empty profiles element is still written.
	 */
	private void appendProfiles(Node root) {
		Node rootProfiles = super.document.createElement("profiles");
		for (int profileIndex = 0; profileIndex < this.profiles.size(); profileIndex++) {
			// An indent node of the child's depth goes before each child element, and one of the
			// parent's depth goes before the parent's closing tag.
			rootProfiles.appendChild(super.indent(2));
			Node profile = super.document.createElement("profile");
	
			Node curElement;
			
			curElement = super.document.createElement("lastRun");
			curElement.appendChild(super.document.createTextNode(this.profiles.get(profileIndex).lastRun() + ""));
			profile.appendChild(super.indent(3));
			profile.appendChild(curElement);
			
			curElement = super.document.createElement("nextRun");
			curElement.appendChild(super.document.createTextNode(this.profiles.get(profileIndex).nextRun() + ""));
			profile.appendChild(super.indent(3));
			profile.appendChild(curElement);
			
			curElement = super.document.createElement("profileName");
			curElement.appendChild(super.document.createTextNode(this.profiles.get(profileIndex).profileName()));
			profile.appendChild(super.indent(3));
			profile.appendChild(curElement);
	
			curElement = super.document.createElement("serverHost");
			curElement.appendChild(super.document.createTextNode(this.profiles.get(profileIndex).serverHost()));
			profile.appendChild(super.indent(3));
			profile.appendChild(curElement);
	
			curElement = super.document.createElement("uid");
			curElement.appendChild(super.document.createTextNode(this.profiles.get(profileIndex).uid()));
			profile.appendChild(super.indent(3));
			profile.appendChild(curElement);
	
			profile.appendChild(super.indent(2));
			rootProfiles.appendChild(profile);
		}
		rootProfiles.appendChild(super.indent(1));
	
		root.appendChild(super.indent(1));
		// The profiles list is the last element under the root, after managedDataResult.
		root.appendChild(rootProfiles);
	}
	
	public final String toXml() {
		Logger2.log(10000, "PingData", "Saving ping data to String");
	
		// A new document on each call, so repeated calls do not pile up elements; it also replaces
		// the document that parse loaded.
		super.document = super.createDocument();
	
		// The root element
		Node root = super.document.createElement("PingDataC2S");
		super.document.appendChild(root);
	
		Node curElement;
		
		// hostName
		curElement = super.document.createElement("hostName");
		curElement.appendChild(super.document.createTextNode(hostName));
		root.appendChild(super.indent(1));
		root.appendChild(curElement);
	
		// runningSince
		curElement = super.document.createElement("runningSince");
		curElement.appendChild(super.document.createTextNode(runningSince+""));
		root.appendChild(super.indent(1));
		root.appendChild(curElement);
	
		// maxClientThread
		curElement = super.document.createElement("maxClientThread");
		curElement.appendChild(super.document.createTextNode(maxClientThread+""));
		root.appendChild(super.indent(1));
		root.appendChild(curElement);
	
		// tempPathOnClient
		curElement = super.document.createElement("tempPathOnClient");
		curElement.appendChild(super.document.createTextNode(tempPathOnClient));
		root.appendChild(super.indent(1));
		root.appendChild(curElement);
	
		// buildNumber
		curElement = super.document.createElement("clientBuildNumber");
		curElement.appendChild(super.document.createTextNode(buildNumber+""));
		root.appendChild(super.indent(1));
		root.appendChild(curElement);
	
		// enabled
		curElement = super.document.createElement("enabled");
		curElement.appendChild(super.document.createTextNode(enabled+""));
		root.appendChild(super.indent(1));
		root.appendChild(curElement);
	
		// remoteAdminAllowed
		curElement = super.document.createElement("remoteAdminAllowed");
		curElement.appendChild(super.document.createTextNode(remoteAdminAllowed+""));
		root.appendChild(super.indent(1));
		root.appendChild(curElement);
	
		// pingId
		curElement = super.document.createElement("pingId");
		curElement.appendChild(super.document.createTextNode(pingId+""));
		root.appendChild(super.indent(1));
		root.appendChild(curElement);
	
		// managedDataResult
		curElement = super.document.createElement("managedDataResult");
		// A CDATA section, so markup characters in the result are kept as text without escaping.
		curElement.appendChild(super.document.createCDATASection(managedDataResult));
		root.appendChild(super.indent(1));
		root.appendChild(curElement);
	
		appendProfiles(root);
	
		// Indent at depth 0 before the root's closing tag.
		root.appendChild(super.indent(0));
		
		// Serialises the document just built, including the profiles.
		return super.toXmlString();
	}

	public final void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	public final void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public final void setRunningSince(long runningSince) {
		this.runningSince = runningSince;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setManagedDataResult(String managedDataResult) {
		this.managedDataResult = managedDataResult;
	}

	public final void setMaxClientThread(int maxClientThread) {
		this.maxClientThread = maxClientThread;
	}

	public final void setPingId(long pingId) {
		this.pingId = pingId;
	}

	public final void setRemoteAdminAllowed(boolean remoteAdminAllowed) {
		this.remoteAdminAllowed = remoteAdminAllowed;
	}

	public final void setTempPathOnClient(String tempPathOnClient) {
		this.tempPathOnClient = tempPathOnClient;
	}
}
