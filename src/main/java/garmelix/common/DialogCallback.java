package garmelix.common;

/**
 * The answer to a yes/no or input dialog (Game.showDialog, Game.showInput): onStart() runs on
 * yes, onStop() on no.
 */
public abstract class DialogCallback {

	public abstract void onStart();

	public abstract void onStop();
}
