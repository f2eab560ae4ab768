package garmelix.command;

import garmelix.Main2;
import garmelix.common.DialogCallback;
import garmelix.text.Strings;

/**
 * Logout: shows the logout text and restarts the gameplay.
 */
final class LogoutCommand extends DialogCallback {

	@Override
	public void onStop() {
		// Closing on stop shows no message.
		Main2.gameplay.close();
	}

	@Override
	public void onStart() {
		// The gameplay text is read before restart(true) is called.
		Main2.showMessage( Strings.get( 4 ) + Main2.gameplay.getText() );
		Main2.gameplay.restart(true);
	}

}
