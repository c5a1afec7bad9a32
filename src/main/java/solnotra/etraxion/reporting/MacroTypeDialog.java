/*
 * Asks the user whether the macro they created is a button macro or a whole-table-changed macro,
 * using a combo box of the two MacroType values. OK stores the chosen value and sets the confirmed
 * flag before disposing the dialog. Cancel, or closing the dialog, leaves confirmed false and the
 * selected type null. Callers should check isConfirmed before reading getSelectedType.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

public class MacroTypeDialog extends BalfDialog {
	private MacroType selectedType;
	public enum MacroType {
		BUTTON("Button macro"),
		TABLE_CHANGED("Whole table changed macro");

		private final String label;

		MacroType(String label) {
			this.label = label;
		}

		/**
		 * The combo box shows each value's descriptive label because this returns it.
		 */
		@Override
		public String toString() {
			return this.label;
		}
	}

	private boolean confirmed = false;

	public MacroTypeDialog(JFrame owner) {
		super(owner, "Choose macro type", true);

		BalfPanel panel = new BalfPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

		BalfLabel label = new BalfLabel("What type of macro have you created?", Color.BLACK);
		panel.add(label, BorderLayout.NORTH);

		BalfComboBox<MacroType> comboBox = new BalfComboBox<>();
		comboBox.addItem(MacroType.BUTTON);
		comboBox.addItem(MacroType.TABLE_CHANGED);
		panel.add(comboBox, BorderLayout.CENTER);

		BalfPanel buttons = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));

		BalfButton cancel = new BalfButton("Cancel", 10);
		cancel.addActionListener(e -> dispose());

		BalfButton ok = new BalfButton("OK", 10);
		ok.addActionListener(e -> {
			selectedType = (MacroType) comboBox.getSelectedItem();
			confirmed = true;
			dispose();
		});

		buttons.add(cancel);
		buttons.add(ok);
		panel.add(buttons, BorderLayout.SOUTH);

		setContentPane(panel);
		setSize(380, 180);
		setLocationRelativeTo(owner);
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public MacroType getSelectedType() {
		return selectedType;
	}


}
