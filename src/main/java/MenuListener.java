/**
 * Receives the choices of a Menu: the item index and its label.
 */
public interface MenuListener {
	public void onMenuAction(Menu source, int item, String id);
	public void onMenuCancel(Menu source, int item, String id);
}
