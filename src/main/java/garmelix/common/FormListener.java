package garmelix.common;

/**
 * The owner of a FormScreen built with FormScreen(String, FormListener) (ChatScreen,
 * SmsMenuScreen): it is told which of the form's commands was chosen, which choice group
 * changed, and when the form's alert was confirmed.
 */
public interface FormListener {

	/**
	 * A command added to the form was chosen.
	 *
	 * @param index position of the command in the order the commands were added (0 is usually
	 *            OK, 1 back)
	 */
	void onCommand(int index);

	/**
	 * The selection of a choice group changed.
	 *
	 * @param index position of the group among the form's choice groups
	 */
	void onChoiceChanged(int index);

	/**
	 * The form's alert was closed with its confirming (non-back) command.
	 */
	void onAlertClosed();
}
