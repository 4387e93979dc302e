/*
 * Drives the main window's widgets from a test the way mouse input would. It finds menu items, the
 * tab folder and open child shells by walking the widget tree under konfig.topLevelShell. It turns
 * a choice or a click into the selection state a real click leaves, followed by a Selection event
 * sent with notifyListeners. Radio items and buttons first deselect the selected others of their
 * parent, each with its own event, while check items flip.
 */
package core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Widget;

/** Does what a user does with the mouse: choose menu items, press buttons. */
public final class Gui
{
    private Gui()
    {
    }

    /** The item with that text in the menu-bar menu at index, selected as a click selects it. */
    public static MenuItem menuItem(DoorlineKonfig konfig, int menu, String text)
    {
        // Index menu counts menu-bar items from zero; an index past the bar throws
        // ArrayIndexOutOfBoundsException, and a bar item without a dropdown gives a
        // NullPointerException instead of the assertion below.
        for (MenuItem item : konfig.topLevelShell.getMenuBar().getItems()[menu].getMenu().getItems())
        {
            // Texts are compared exactly, so when several items match, the first one in menu order
            // is returned.
            if (item.getText().equals(text))
                return item;
        }
        throw new AssertionError("no menu item " + text);
    }

    public static void choose(DoorlineKonfig konfig, int menu, String text)
    {
        MenuItem item = menuItem(konfig, menu, text);
        // A radio item is handled as a click handles it: each other selected item of the same menu
        // is cleared and told so with its own Selection event before this item is set.
        if ((item.getStyle() & SWT.RADIO) != 0)
        {
            for (MenuItem other : item.getParent().getItems())
            {
                if (other != item && other.getSelection())
                {
                    other.setSelection(false);
                    other.notifyListeners(SWT.Selection, new Event());
                }
            }
            item.setSelection(true);
        }
        else if ((item.getStyle() & SWT.CHECK) != 0)
        {
            // A check item toggles, so choosing it twice restores the first state.
            item.setSelection(!item.getSelection());
        }
        // Every item gets its event last, after its selection state is final; a push item gets
        // only this event.
        item.notifyListeners(SWT.Selection, new Event());
    }

    public static void click(Widget widget)
    {
        if ((widget.getStyle() & SWT.RADIO) != 0)
        {
            // as a click does: the other radios of the group are deselected, with their events
            for (Control other : ((Button) widget).getParent().getChildren())
            {
                // Only radio Buttons with the same parent Composite count as the group, so a radio
                // in another composite keeps its selection.
                if (other != widget && other instanceof Button && (other.getStyle() & SWT.RADIO) != 0
                        && ((Button) other).getSelection())
                {
                    ((Button) other).setSelection(false);
                    other.notifyListeners(SWT.Selection, new Event());
                }
            }
            ((Button) widget).setSelection(true);
        }
        else if ((widget.getStyle() & SWT.CHECK) != 0)
            ((Button) widget).setSelection(!((Button) widget).getSelection());
        widget.notifyListeners(SWT.Selection, new Event());
    }

    public static void spin(Spinner spinner, int value)
    {
        // setSelection sends no event by itself, so the Selection event is sent by hand for the
        // program's listeners to read the new value.
        spinner.setSelection(value);
        spinner.notifyListeners(SWT.Selection, new Event());
    }

    public static TabFolder tabFolder(DoorlineKonfig konfig)
    {
        // Only direct children of the top-level shell are searched, and the first TabFolder found
        // is returned.
        for (Control c : konfig.topLevelShell.getChildren())
        {
            if (c instanceof TabFolder)
                return (TabFolder) c;
        }
        throw new AssertionError("no tab folder");
    }

    /** A shell opened over the main window, other than the given ones; null if none. */
    public static Shell dialog(DoorlineKonfig konfig)
    {
        // getShells lists the shells whose parent is the main window; the first one not disposed
        // and visible is returned, whatever kind of window it is.
        for (Shell s : konfig.topLevelShell.getShells())
        {
            if (!s.isDisposed() && s.isVisible())
                return s;
        }
        return null;
    }
}
