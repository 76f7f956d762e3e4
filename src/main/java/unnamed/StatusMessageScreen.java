/*
 * A menu of mood options whose per-option labels and texts live in two static arrays loaded from
 * stored settings bytes when the class loads. Picking an option opens an edit form filled from the
 * arrays, and OK hands the form fields to saveEntry. saveEntry stores the arrays and settings and,
 * when online, sends capabilities, the message and client info. Picking a negative index clears
 * the mood without showing the form.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class StatusMessageScreen extends MenuScreen implements PacketListener, CommandListener {
    private AppContext context;
    private EditForm form;

    private static String[] labels =
        new String[OptionList.count()];
    private static String[] texts =
        new String[OptionList.count()];

    static {
        // Reads label/text pairs in the same order saveEntry writes them; any exception stops
        // reading and is swallowed, leaving later entries null.
        try {
            byte[] data = Settings.loadBytes(4);

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);

            for (int i = 0; i < OptionList.count(); i++) {
                labels[i] = TextUtil.normalize(in.readUTF());
                texts[i] = TextUtil.normalize(in.readUTF());
            }
        } catch (Exception e) {
        }
    }

    public final void onItemSelected(MenuScreen source, int index) {
        // A negative index bypasses the form: saveEntry is called with a null label and text, and
        // the screen closes.
        if (index < 0) {
            saveEntry(index, null, null);
            close();
            return;
        }

        int selected = getSelectedIndex();

        form.clear();
        form.addField(19,
            "Y4", labels[selected], 32, 0);
        form.addField(20,
            "Z4", texts[selected], 100, 0);
        form.show();
    }

    public StatusMessageScreen(AppContext ctx) {
        context = ctx;

        // add moods list
        OptionList optionList = new OptionList();

        // Starts at -1, so the list gets one more entry than there are stored options, each tagged
        // with its loop value.
        for (byte i = -1; i < OptionList.count(); ++i) {
            optionList.select(i);
            addOption(optionList.getTitle(),
                optionList.getDescription(), i);
        }

        setSelectedIndex(Settings.getInt(92));
        setListener(this);

        form = new EditForm("l4","g2","r", this);
    }

    public final void commandAction(Command cmd, Displayable src) {
        if (form.okCommand == cmd) {
            saveEntry(getSelectedIndex(), form.getField(19),
                form.getField(20));
            close();
        } else if (form.cancelCommand == cmd) {
            close();
        }
    }

    /**
     * Only a non-negative index updates and persists the arrays; the mood index, label and text
     * settings are written and saved in every case, including nulls for a negative index.
     */
    private void saveEntry(int i, String label, String text) {
        if (i >= 0) {
            labels[i] = TextUtil.normalize(label);
            texts[i] = TextUtil.normalize(text);

            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(out);

                for (int j = 0; j < OptionList.count(); j++) {
                    os.writeUTF(TextUtil.normalize(labels[j]));
                    os.writeUTF(TextUtil.normalize(texts[j]));
                }

                Settings.putBytes(4, out.toByteArray());
            } catch (Exception e) {
            }
        }

        context.status.setMoodIndex((byte) i);
        Settings.putInt(92, i);

        Settings.putString(19, label);
        Settings.putString(20, text);
        Settings.save();

        if (context.isOnline()) {
            PacketFactory.sendCapabilities(context);
            PacketFactory.sendMessage(context, label, text);
            PacketFactory.sendClientInfo(context);
        }

        AppRunner.refreshDisplay();
    }
}
