package com.velronia.syncrify.client.syncribox;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

/**
 * Controller of the SyncriBox configuration window (SyncriBox.fxml): server URL, login, password
 * and the folders to back up, with Test, Save and Close passed on to the SyncriBoxViewer. Save
 * stays disabled until a login is known (stored, or a successful test), and reports whether the
 * user changed anything since the last resetDirty.
 */
public class SyncriBoxController {

	@FXML
	private TextField serverUrlField;

	@FXML
	private TextField loginField;

	@FXML
	private PasswordField passwordField;

	@FXML
	private ListView<String> folderList;

	@FXML
	private Button saveButton;

	private SyncriBoxViewer viewer;

	/** true when a value or the folder list changed since the last resetDirty */
	private boolean dirty = false;

	@FXML
	private void initialize() {
		// Any text change marks the form dirty, including setInitialValues filling it, so
		// resetDirty must follow setInitialValues for the form to count as unchanged.
		ChangeListener<String> edited = new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> value, String oldText, String newText) {
				dirty = true;
			}
		};
		serverUrlField.textProperty().addListener(edited);
		loginField.textProperty().addListener(edited);
		passwordField.textProperty().addListener(edited);
	}

	public void setViewer(SyncriBoxViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Fills in the form; a stored login (uid not empty) enables saving.
	 */
	public void setInitialValues(String serverUrl, String uid, String pwd) {
		// A null value is shown as empty text.
		serverUrlField.setText(serverUrl == null ? "" : serverUrl);
		loginField.setText(uid == null ? "" : uid);
		passwordField.setText(pwd == null ? "" : pwd);
		// Only a non-empty stored login enables Save; this method never disables it.
		if (uid != null && !uid.isEmpty()) {
			enableSaving();
		}
	}

	/**
	 * Adds a folder (absolute path) to the list unless it is listed already.
	 */
	public void addFolder(String path) {
		// A path already listed, compared as an exact string, is ignored and does not mark the
		// form dirty.
		if (!folderList.getItems().contains(path)) {
			folderList.getItems().add(path);
			dirty = true;
		}
	}

	public void enableSaving() {
		saveButton.setDisable(false);
	}

	/**
	 * The values shown now count as unchanged.
	 */
	public void resetDirty() {
		dirty = false;
	}

	@FXML
	private void onTest() {
		viewer.testConnection(serverUrlField.getText(), loginField.getText(), passwordField.getText());
	}

	@FXML
	private void onSave() {
		// The viewer gets a copy of the folder list. dirty tells it whether to configure the
		// profile again.
		viewer.onCredentialsSaved(serverUrlField.getText(), loginField.getText(), passwordField.getText(),
				new ArrayList<String>(folderList.getItems()), dirty);
	}

	@FXML
	private void onClose() {
		// Close only hides the window; it never exits the tray app.
		viewer.hideOrExit(false);
	}
}
