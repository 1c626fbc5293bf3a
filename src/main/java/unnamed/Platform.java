package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser's own clipboard: the last 10 copied texts, newest first. Pasting shows them in a list
 * (caption 250) and inserts the chosen one into a TextField, TextBox or KeypadTextField.
 */
public final class Platform implements CommandListener {
    private static Platform instance;
    private final Vector entries = new Vector(10);
    private final Command pasteCommand = new Command(Menu.getCaption(18), Command.OK, 1);
    private final Command backCommand = new Command(Menu.getCaption(1), Command.BACK, 2);
    private List list;
    private Object target;

    private Platform() {
    }

    public static synchronized Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    /** Copies a text; an earlier copy of the same text moves to the front. */
    public final void setClipboard(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        this.entries.removeElement(text);
        this.entries.insertElementAt(text, 0);
        if (this.entries.size() > 10) {
            this.entries.removeElementAt(10);
        }
    }

    /** True when something has been copied. */
    public final boolean isAvailable() {
        return this.entries.size() > 0;
    }

    /** Empties the clipboard. */
    public final void refreshState() {
        this.entries.removeAllElements();
    }

    /** Shows the copied texts; the chosen one is pasted into target (nothing when target is null). */
    public final void openInput(Object target, Object owner) {
        this.target = target;
        this.list = new List(Menu.getCaption(250), List.IMPLICIT);
        for (int i = 0; i < this.entries.size(); i++) {
            this.list.append((String) this.entries.elementAt(i), null);
        }
        this.list.addCommand(this.pasteCommand);
        this.list.addCommand(this.backCommand);
        this.list.setSelectCommand(this.pasteCommand);
        this.list.setCommandListener(this);
        GameCanvas.getInstance().showScreen(this.list, true);
    }

    public final void commandAction(Command c, Displayable d) {
        GameCanvas canvas = GameCanvas.getInstance();
        int index = this.list.getSelectedIndex();
        canvas.popScreenIfNeeded();
        if (c == this.pasteCommand && index >= 0 && index < this.entries.size()) {
            String text = (String) this.entries.elementAt(index);
            try {
                if (this.target instanceof TextField) {
                    TextField f = (TextField) this.target;
                    f.insert(text, f.getCaretPosition());
                } else if (this.target instanceof TextBox) {
                    TextBox b = (TextBox) this.target;
                    b.insert(text, b.getCaretPosition());
                } else if (this.target instanceof KeypadTextField) {
                    ((KeypadTextField) this.target).insertText(text, KeypadTextField.cursor);
                }
            } catch (IllegalArgumentException e) {
                canvas.showAlert(new javax.microedition.lcdui.Alert(Menu.getCaption(62), Menu.getCaption(251), null, null));
            }
        }
        this.target = null;
        canvas.redrawAll();
    }
}
