package garmelix.common;

/**
 * One field of a server-defined form (FormScreen(FormItem[], title, type, sub)): a range of two
 * numbers, a choice group or a text field. The field values go back to the server tagged with id.
 */
public final class FormItem {

	/** type: a label and two numeric fields, minValue and maxValue */
	public static final int RANGE = 1;

	/** type: a multiple choice group of options, with selected as the initial flags */
	public static final int CHOICE = 2;

	/** type: a text field holding text */
	public static final int TEXT = 3;

	/** RANGE, CHOICE or TEXT; other values add nothing to the form */
	public int type;

	/** tag written before the field's value in the reply */
	public byte id;

	/** caption of the field */
	public String label;

	/** initial lower and upper value of a RANGE */
	public int minValue;
	/**
	 * Nothing here keeps maxValue at or above minValue.
	 */
	public int maxValue;

	/** options of a CHOICE */
	public String[] options;

	/** initial selection of a CHOICE, one flag per option */
	public boolean[] selected;

	/** initial text of a TEXT field */
	public String text;
}
