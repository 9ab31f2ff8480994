package app.listener;

import shared.ClientState;

public interface ItemHandler {
	void handleState(final ClientState p0);
}
