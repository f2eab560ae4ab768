package garmelix.ui;

/**
 * A soft-key command (BackCommand, MenuCommand, ResumeCommand): onShow() runs when the command is
 * offered on a soft key, onAction() when the key is pressed.
 */
public abstract class SoftKeyCommand {

	/**
	 * Both hooks are abstract, so every subclass must supply them, even as empty bodies.
	 */
	public abstract void onShow();

	public abstract void onAction();
}
