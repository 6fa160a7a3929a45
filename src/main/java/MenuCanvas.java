/*
 * Full-screen canvas base declaring select and cancel handlers that take a source list, an item
 * and an id.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class MenuCanvas extends FullCanvas
{
    public abstract void onSelect (MenuList source, int item, String id);
    public abstract void onCancel (MenuList source, int item, String id);
}
