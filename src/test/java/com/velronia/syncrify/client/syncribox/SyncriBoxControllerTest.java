/*
 * Loads SyncriBox.fxml with its real SyncriBoxController on the JavaFX thread, attaches a
 * recording Viewer, and drives buttons and controller methods to check which calls reach the
 * viewer and in what order. Everything runs inside one runLater task whose result or error travels
 * back through a CompletableFuture, so assertion failures on the FX thread still fail the test.
 */
package com.velronia.syncrify.client.syncribox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;

/** Needs a display (the README runs the tests under xvfb-run). */
class SyncriBoxControllerTest {

	/** Records what the window asks of the tray app. */
	static final class Viewer implements SyncriBoxViewer {
		/**
		 * Each call as one space-joined string, so the expected list below fixes both the
		 * arguments and their order.
		 */
		final List<String> calls = new ArrayList<String>();

		public void hideOrExit(boolean shouldExit) {
			calls.add("hideOrExit " + shouldExit);
		}

		public void onCredentialsSaved(String serverAddress, String accountId, String password, List<String> folders, boolean reset) {
			calls.add("save " + serverAddress + " " + accountId + " " + password + " " + folders + " " + reset);
		}

		public void testConnection(String serverAddress, String accountId, String password) {
			calls.add("test " + serverAddress + " " + accountId + " " + password);
		}
	}

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// started by another test in this JVM
		}
	}

	@Test
	void theWindowPassesItsValuesToTheViewer() throws Exception {
		CompletableFuture<List<String>> result = new CompletableFuture<List<String>>();
		// Loading the FXML, lookups and fire() run on the FX application thread; the body hands
		// its recorded calls or its error back through result.
		Platform.runLater(() -> {
			try {
				FXMLLoader loader = new FXMLLoader(SyncriBoxMain.class.getResource("SyncriBox.fxml"));
				Parent root = loader.load();
				SyncriBoxController controller = loader.getController();
				Viewer viewer = new Viewer();
				controller.setViewer(viewer);
				Button save = (Button) root.lookup("#saveButton");
				// An empty account and null folders leave save disabled, while test still passes
				// the empty account and password through, giving the two trailing spaces in the
				// first expected call.
				controller.setInitialValues("http://127.0.0.1:1", "", null);
				assertTrue(save.isDisabled());
				((Button) root.lookup("#testButton")).fire();
				controller.addFolder("/home/a");
				// The same folder added twice appears once: both save calls list only [/home/a].
				controller.addFolder("/home/a");
				controller.enableSaving();
				assertFalse(save.isDisabled());
				save.fire();
				// The first save reports reset true; after resetDirty the next one reports false.
				controller.resetDirty();
				save.fire();
				((Button) root.lookup("#closeButton")).fire();
				result.complete(viewer.calls);
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		// Waits up to 20 seconds; an error from the FX thread comes back here wrapped in
		// ExecutionException.
		assertEquals(List.of("test http://127.0.0.1:1  ", "save http://127.0.0.1:1   [/home/a] true",
				"save http://127.0.0.1:1   [/home/a] false", "hideOrExit false"), result.get(20, TimeUnit.SECONDS));
	}
}
