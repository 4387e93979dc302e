package core;

import java.util.Arrays;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import transfer.DatenTransfer;

@SuppressWarnings("nls")
public class DoorlineKonfig {

	static final int TAB_MARGIN_WIDTH = 10;
	static final int TAB_MARGIN_HEIGHT = 10;
	static final int TAB_HOR_SPACING = 20;
	static final int GROUP_MARGIN_WIDTH = 5;
	static final int GROUP_MARGIN_HEIGHT = 5;
	static final int GROUP_SPACING = 8;

	public static final int MAX_KLINGELTASTEN = 4;

	private KonfigurationsDaten konfDat;

	public final Display display;

	final String[] tastenTxt = new String[4];
	private final String unitSeconds;

	private final SwitchBox switchbox;
	private final IOBox iobox;

	private final Label[] tastenLabelGeneral = new Label[MAX_KLINGELTASTEN];
	private Label activeDurationLabel;

	private Button doorOpenFunctionBut;

	private Combo typeSwitchCombo;
	private Combo typeIOCombo;

	private Text oldSwitchBoxField;
	private Text newSwitchBoxField;
	private Text oldIOBoxField;
	private Text newIOBoxField;

	private final Spinner[] switchBoxSpin = new Spinner[MAX_KLINGELTASTEN];
	private Spinner talkDurationSpin;
	private Spinner activeDurationSpin;
	private Spinner doorOpenSpin;
	private Spinner doorCallSpin;

	private Button activeUnlimitedBut;
	private Button transmitDateBut;

	private Combo languageCombo;

	/** Flag für Änderungen an bestimmten Wertefeldern ('Allgemein') */
	private int tabSwitchChange;

	private void createGeneralTabGUI(Composite comp) {

		String doorOpenTimeTxt = Messages.getString("DlKonfTxt.77");
		String doorCallDurationTxt = Messages.getString("DlKonfTxt.78");
		String doorOpenFunctionTxt = Messages.getString("DlKonfTxt.79");
		final String doorOpenMessage = Messages.getString("DlKonfTxt.80");
		String talkDurationTxt = Messages.getString("DlKonfTxt.81");
		String activeDurationTxt = Messages.getString("DlKonfTxt.82");
		String unlimitedTxt = Messages.getString("DlKonfTxt.83");
		String unitMinutes = Messages.getString("DlKonfTxt.84");
		String switchBoxTxt = Messages.getString("DlKonfTxt.85");
		String typeTxt = Messages.getString("DlKonfTxt.86");
		String oldTxt = Messages.getString("DlKonfTxt.87");
		String newTxt = Messages.getString("DlKonfTxt.88");
		String teilnTxt = Messages.getString("DlKonfTxt.89");
		String ioBoxTxt = "I/O-Box";
		String languageTxt = Messages.getString("DlKonfTxt.91");
		String[] languageItems = {Messages.getString("DlKonfTxt.92"),
				Messages.getString("DlKonfTxt.93")};
		String dateTimeTxt = Messages.getString("DlKonfTxt.94");
		String programActualizeTxt = Messages.getString("DlKonfTxt.95");

		// Erstellen des Composites mit Inhalten für den ersten Reiter
		final int ROW_CNT = 3;
		final Group[] groups = new Group[ROW_CNT];
		final int[] pointsX = new int[ROW_CNT];


		FormLayout layout = new FormLayout();
		layout.marginWidth = TAB_MARGIN_WIDTH;
		layout.marginHeight = TAB_MARGIN_HEIGHT;
		layout.spacing = TAB_HOR_SPACING;
		comp.setLayout(layout);


		// Gruppe Türöffnerzeit
		Group doorOpenTimeGrp = new Group(comp, SWT.SHADOW_NONE);
		doorOpenTimeGrp.setText(doorOpenTimeTxt);
		FormData doorOpenTimeData = new FormData();
		doorOpenTimeData.left = new FormAttachment(0);
		doorOpenTimeData.top = new FormAttachment(0);
		doorOpenTimeGrp.setLayoutData(doorOpenTimeData);
		GridLayout doorOpenTimeLayout = new GridLayout(2, false);
		doorOpenTimeLayout.marginWidth = GROUP_MARGIN_WIDTH;
		doorOpenTimeLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		doorOpenTimeLayout.horizontalSpacing = GROUP_SPACING;
		doorOpenTimeGrp.setLayout(doorOpenTimeLayout);


		// Türöffnerzeit
		doorOpenSpin = new Spinner(doorOpenTimeGrp, SWT.BORDER);
		doorOpenSpin.setMinimum(1);
		doorOpenSpin.setMaximum(9);
		doorOpenSpin.setSelection(konfDat.tueroeffnerzeit);
		doorOpenSpin.setIncrement(1);
		doorOpenSpin.setPageIncrement(1);
		doorOpenSpin.setTextLimit(1);
		doorOpenSpin.pack();
		// mySpinVerifier checks typed input on all spinners. The text limit of 1 matches the 1..9
		// range.
		doorOpenSpin.addListener(SWT.Verify, mySpinVerifier);
		GridData grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		doorOpenSpin.setLayoutData(grData);

		Label doorOpenLabel = new Label(doorOpenTimeGrp, SWT.NONE);
		doorOpenLabel.setText(unitSeconds);
		grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		doorOpenLabel.setLayoutData(grData);


		// Rufdauer
		Group doorCallDurationGrp = new Group(comp, SWT.SHADOW_NONE);
		doorCallDurationGrp.setText(doorCallDurationTxt);
		FormData doorCallData = new FormData();
		doorCallData.left = new FormAttachment(doorOpenTimeGrp, 0, SWT.LEFT);
		doorCallData.top = new FormAttachment(doorOpenTimeGrp);
		doorCallDurationGrp.setLayoutData(doorCallData);
		GridLayout doorCallDurationLayout = new GridLayout(2, false);
		doorCallDurationLayout.marginWidth = GROUP_MARGIN_WIDTH;
		doorCallDurationLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		doorCallDurationLayout.horizontalSpacing = GROUP_SPACING;
		doorCallDurationGrp.setLayout(doorCallDurationLayout);

		doorCallSpin = new Spinner(doorCallDurationGrp, SWT.BORDER);
		doorCallSpin.setMinimum(1);
		doorCallSpin.setMaximum(60);
		doorCallSpin.setSelection(konfDat.rufdauer);
		doorCallSpin.setIncrement(1);
		doorCallSpin.setPageIncrement(10);
		// Two digits are enough for the 1..60 second range.
		doorCallSpin.setTextLimit(2);
		doorCallSpin.pack();
		doorCallSpin.addListener(SWT.Verify, mySpinVerifier);
		grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		doorCallSpin.setLayoutData(grData);

		Label doorCallLabel = new Label(doorCallDurationGrp, SWT.NONE);
		doorCallLabel.setText(unitSeconds);
		grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		doorCallLabel.setLayoutData(grData);


		// Türöffnerfunktion
		final Group doorOpenFunctionGrp = new Group(comp, SWT.SHADOW_NONE);
		FormData doorOpenFuncData = new FormData();
		doorOpenFuncData.left = new FormAttachment(doorOpenTimeGrp, 0, SWT.LEFT);
		doorOpenFuncData.top = new FormAttachment(doorCallDurationGrp);
		doorOpenFunctionGrp.setLayoutData(doorOpenFuncData);
		RowLayout doorOpenFunctionLayout = new RowLayout(SWT.VERTICAL);
		doorOpenFunctionLayout.marginWidth = GROUP_MARGIN_WIDTH;
		doorOpenFunctionLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		doorOpenFunctionLayout.justify = true;
		doorOpenFunctionGrp.setLayout(doorOpenFunctionLayout);

		doorOpenFunctionBut = new Button(doorOpenFunctionGrp, SWT.CHECK);
		doorOpenFunctionBut.setText(doorOpenFunctionTxt);
		doorOpenFunctionBut.setSelection(konfDat.tueroeffnerfunktion);

		Listener doorOpenFunctionButListener = new Listener() {
			public void handleEvent(Event e) {
				// The handler tests the model flag, not the checkbox, so the flag holds the state
				// before the click. Turning the function on needs a Yes in the warning dialog. On
				// No the checkbox is reset and the flag stays false. Turning it off needs no
				// confirmation.
				if (!konfDat.tueroeffnerfunktion) {
					if (boxNotification(doorOpenMessage, SWT.ICON_WARNING | SWT.YES | SWT.NO)
							== SWT.YES) {
						konfDat.tueroeffnerfunktion = true;
					} else {
						doorOpenFunctionBut.setSelection(false);
					}
				} else {
					konfDat.tueroeffnerfunktion = false;
				}
			}
		};
		doorOpenFunctionBut.addListener(SWT.Selection, doorOpenFunctionButListener);


		// Berechnen der Breite der Gruppenfelder für Spalte 1
		groups[0] = doorOpenTimeGrp;
		groups[1] = doorCallDurationGrp;
		groups[2] = doorOpenFunctionGrp;
		// Größte Spaltenbreite in Spalte 1 ermitteln und eintragen
		for (int i = 0; i < ROW_CNT; i++) {
			pointsX[i] = groups[i].computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		}
		// The sort is ascending, so the last entry is the widest of the three groups. All three
		// FormData widths get that value so the column has one common width. For example, widths
		// 90, 140 and 110 sort to 90, 110, 140, and every group becomes 140 px wide.
		Arrays.sort(pointsX);

		doorOpenTimeData.width = pointsX[ROW_CNT -1];
		doorCallData.width = pointsX[ROW_CNT -1];
		doorOpenFuncData.width = pointsX[ROW_CNT -1];
		// ------------------------------------------------------------------------


		// Gesprächsdauer
		Group talkDurationGrp = new Group(comp, SWT.SHADOW_NONE);
		talkDurationGrp.setText(talkDurationTxt);
		FormData talkDurationData = new FormData();
		talkDurationData.left = new FormAttachment(doorOpenTimeGrp);
		talkDurationData.top = new FormAttachment(0);
		// The bottom of column 2 row 1 is tied to the bottom of column 1 row 1 so the rows line up
		// across columns. Line 262 does the same for row 2.
		talkDurationData.bottom = new FormAttachment(doorOpenTimeGrp, 0, SWT.BOTTOM);
		talkDurationGrp.setLayoutData(talkDurationData);
		GridLayout talkDurationLayout = new GridLayout(2, false);
		talkDurationLayout.marginWidth = GROUP_MARGIN_WIDTH;
		talkDurationLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		talkDurationLayout.horizontalSpacing = GROUP_SPACING;
		talkDurationGrp.setLayout(talkDurationLayout);

		talkDurationSpin = new Spinner(talkDurationGrp, SWT.BORDER);
		talkDurationSpin.setMinimum(1);
		talkDurationSpin.setMaximum(9);
		talkDurationSpin.setIncrement(1);
		talkDurationSpin.setPageIncrement(1);
		talkDurationSpin.setTextLimit(1);
		talkDurationSpin.pack();
		// Here the selection is set after the range. A Spinner limits its selection to
		// minimum..maximum, so a stored value outside 1..9 is shown clamped, not as stored.
		talkDurationSpin.setSelection(konfDat.gespraechsdauer);
		talkDurationSpin.addListener(SWT.Verify, mySpinVerifier);
		grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		talkDurationSpin.setLayoutData(grData);

		Label talkDurationLabel = new Label(talkDurationGrp, SWT.NONE);
		talkDurationLabel.setText(unitMinutes);
		grData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		talkDurationLabel.setLayoutData(grData);


		// Aktivierungsdauer
		Group activeDurationGrp = new Group(comp, SWT.SHADOW_NONE);
		activeDurationGrp.setText(activeDurationTxt);
		FormData activeDurationData = new FormData();
		activeDurationData.left = new FormAttachment(doorOpenTimeGrp);
		activeDurationData.top = new FormAttachment(talkDurationGrp);
		activeDurationData.bottom = new FormAttachment(doorCallDurationGrp, 0, SWT.BOTTOM);
		activeDurationGrp.setLayoutData(activeDurationData);
		FormLayout activeDurationLayout = new FormLayout();
		activeDurationLayout.marginWidth = GROUP_MARGIN_WIDTH;
		activeDurationLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		activeDurationLayout.spacing = GROUP_SPACING;
		activeDurationGrp.setLayout(activeDurationLayout);


		activeUnlimitedBut = new Button(activeDurationGrp, SWT.CHECK);
		activeDurationSpin = new Spinner(activeDurationGrp, SWT.BORDER | SWT.READ_ONLY);
		activeDurationLabel = new Label(activeDurationGrp, SWT.NONE);

		activeUnlimitedBut.setText(unlimitedTxt);
		Listener activeUnlimitedButListener = new Listener() {
			public void handleEvent(Event e) {
				boolean b = activeUnlimitedBut.getSelection();
				activeDurationSpin.setEnabled(!b);
				activeDurationLabel.setEnabled(!b);
			}
		};
		activeUnlimitedBut.addListener(SWT.Selection, activeUnlimitedButListener);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(0);
		activeUnlimitedBut.setLayoutData(formData);

		// A read-only spinner gets a white background so it looks like the editable spinners.
		activeDurationSpin.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		activeDurationSpin.setMinimum(10);
		activeDurationSpin.setMaximum(120);
		activeDurationSpin.setIncrement(10);
		activeDurationSpin.setPageIncrement(10);
		// Three digits are needed for the 10..120 second range, which moves in steps of 10.
		activeDurationSpin.setTextLimit(3);
		activeDurationSpin.pack();
		// An activation time of zero or less means unlimited. In that case the checkbox is preset
		// and the spinner keeps its minimum of 10. That value is then shown disabled and is not
		// taken from the data.
		if (konfDat.aktivierungsdauer > 0) {
			activeDurationSpin.setSelection(konfDat.aktivierungsdauer);
		} else {
			activeUnlimitedBut.setSelection(true);
			activeDurationSpin.setEnabled(false);
			activeDurationLabel.setEnabled(false);
		}
		formData = new FormData();
		formData.left = new FormAttachment(20);
		formData.top = new FormAttachment(activeUnlimitedBut);
		activeDurationSpin.setLayoutData(formData);

		activeDurationLabel.setText(unitSeconds);
		formData = new FormData();
		formData.left = new FormAttachment(activeDurationSpin);
		formData.top = new FormAttachment(activeUnlimitedBut);
		activeDurationLabel.setLayoutData(formData);


		// Sprache
		Group languageGrp = new Group(comp, SWT.SHADOW_NONE);
		languageGrp.setText(languageTxt);
		FormData languageData = new FormData();
		languageData.left = new FormAttachment(doorOpenFunctionGrp);
		languageData.top = new FormAttachment(activeDurationGrp);
		languageGrp.setLayoutData(languageData);
		RowLayout languageLayout = new RowLayout(SWT.VERTICAL);
		languageLayout.marginWidth = GROUP_MARGIN_WIDTH;
		languageLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		languageLayout.justify = true;
		languageGrp.setLayout(languageLayout);

		languageCombo = new Combo(languageGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
		languageCombo.setItems(languageItems);
		// The first language entry is always preselected; no stored setting is read here.
		languageCombo.select(0);

		// ------------------------------------------------------------------------
		// Berechnen der Breite der Gruppenfelder für Spalte 2
		groups[0] = talkDurationGrp;
		groups[1] = activeDurationGrp;
		groups[2] = languageGrp;
		// Größte Spaltenbreite in Spalte 2 ermitteln und eintragen
		for (int i = 0; i < ROW_CNT; i++) {
			pointsX[i] = groups[i].computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		}
		Arrays.sort(pointsX);
		talkDurationData.width = pointsX[ROW_CNT -1];
		activeDurationData.width = pointsX[ROW_CNT -1];
		languageData.width = pointsX[ROW_CNT -1];

		// This can only be set once column 2 exists. It stretches the door-opener function group
		// down to the bottom of the language group, so the third row ends level in both columns.
		doorOpenFuncData.bottom = new FormAttachment(languageGrp, 0, SWT.BOTTOM);


		// Uhr stellen
		Group transmitDateGrp = new Group(comp, SWT.SHADOW_NONE);
		transmitDateGrp.setText(dateTimeTxt);
		FormData transmitDateData = new FormData();
		transmitDateData.left = new FormAttachment(doorOpenTimeGrp, 0, SWT.LEFT);
		transmitDateData.top = new FormAttachment(doorOpenFunctionGrp);
		// The date group spans columns 1 and 2 by attaching its right edge to the right edge of
		// column 2.
		transmitDateData.right = new FormAttachment(activeDurationGrp, 0, SWT.RIGHT);
		transmitDateGrp.setLayoutData(transmitDateData);
		RowLayout transmitDateLayout = new RowLayout(SWT.VERTICAL);
		transmitDateLayout.marginWidth = GROUP_MARGIN_WIDTH;
		transmitDateLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		transmitDateLayout.justify = true;
		transmitDateGrp.setLayout(transmitDateLayout);

		transmitDateBut = new Button(transmitDateGrp, SWT.CHECK);
		transmitDateBut.setText(programActualizeTxt);
		// The clock is sent by default each time this tab is built.
		transmitDateBut.setSelection(true); // Standard: Uhrzeit übertragen



		// Switchbox - Gruppe mit Inhalten
		Group switchBoxGrp = new Group(comp, SWT.SHADOW_NONE);
		switchBoxGrp.setText(switchBoxTxt);
		FormData switchBoxData = new FormData(SWT.DEFAULT, SWT.DEFAULT);
		switchBoxData.left = new FormAttachment(talkDurationGrp);
		switchBoxData.top = new FormAttachment(0);
		switchBoxGrp.setLayoutData(switchBoxData);
		FormLayout switchBoxLayout = new FormLayout();
		switchBoxLayout.marginWidth = GROUP_MARGIN_WIDTH;
		switchBoxLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		switchBoxLayout.spacing = GROUP_SPACING;
		switchBoxGrp.setLayout(switchBoxLayout);

		// Switchbox - Typ
		Label typeSwitchLabel = new Label(switchBoxGrp, SWT.NONE);
		typeSwitchLabel.setText(typeTxt);
		typeSwitchCombo = new Combo(switchBoxGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
		typeSwitchCombo.setItems(switchbox.bezeichnung);
		typeSwitchCombo.select(konfDat.switchBoxTyp);
		typeSwitchCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e){
				konfDat.switchBoxTyp = typeSwitchCombo.getSelectionIndex();
				// Maximalwerte der Teilnehmer-Spinner an den Typ anpassen
				for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
					// The participant maximum depends on the selected switch box type. Every
					// spinner is updated, including disabled ones, so each stays within the limit
					// of the current type.
					switchBoxSpin[i].setMaximum(switchbox.maxTeilnehmer[konfDat.switchBoxTyp]);
				}

				// PIN nur bei Switchbox-Typen über 1
				boolean sbPinEnable = (konfDat.switchBoxTyp > 1);
				oldSwitchBoxField.setEnabled(sbPinEnable);
				newSwitchBoxField.setEnabled(sbPinEnable);
				// Bit 0 of tabSwitchChange marks a changed box type, switch box or I/O box. Bit 1
				// (line 466) marks a changed participant spinner. The bits are OR-ed in and never
				// cleared here.
				tabSwitchChange |= (1 << 0);
			}
		});
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(typeSwitchCombo, 0, SWT.CENTER);
		typeSwitchLabel.setLayoutData(formData);

		// Switchbox-PIN-Daten
		Label oldSwitchLabel = new Label(switchBoxGrp, SWT.NONE);
		oldSwitchLabel.setText(oldTxt);
		Label newSwitchLabel = new Label(switchBoxGrp, SWT.NONE);
		newSwitchLabel.setText(newTxt);

		boolean pinEnable = (konfDat.switchBoxTyp > 1) ? true : false;
		oldSwitchBoxField = new Text(switchBoxGrp, SWT.BORDER);
		oldSwitchBoxField.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		oldSwitchBoxField.setText(konfDat.oldSwitchBoxPIN);
		oldSwitchBoxField.setEnabled(pinEnable);
		oldSwitchBoxField.addListener(SWT.Verify, myDigitVerifier);

		int width = getCharExtent(comp);
		// The GC is only used to measure text and must be disposed, since it holds a native
		// resource.
		GC gc = new GC(comp);
		// The field column starts right of the wider of the two labels, "old" or "new". This lets
		// both PIN fields line up whatever the text length in the current language.
		Label longerLabel = (gc.stringExtent(oldTxt).x > gc.stringExtent(newTxt).x)
			? oldSwitchLabel : newSwitchLabel;
		gc.dispose();

		// Each PIN field is as wide as PIN_LIMIT_MAX characters of the width returned by
		// getCharExtent. For example, 7 px per character and a limit of 6 give a 42 px field.
		formData = new FormData(width * DatenTransfer.PIN_LIMIT_MAX, SWT.DEFAULT);
		formData.left = new FormAttachment(longerLabel);
		formData.top = new FormAttachment(typeSwitchCombo);
		oldSwitchBoxField.setLayoutData(formData);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(oldSwitchBoxField, 0, SWT.CENTER);
		oldSwitchLabel.setLayoutData(formData);

		formData = new FormData();
		// The type combo is placed after the PIN field because its left edge attaches to that
		// field. This keeps the combo and both PIN fields in one column.
		formData.left = new FormAttachment(oldSwitchBoxField, 0, SWT.LEFT);
		formData.top = new FormAttachment(0);
		typeSwitchCombo.setLayoutData(formData);

		newSwitchBoxField = new Text(switchBoxGrp, SWT.BORDER);
		newSwitchBoxField.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		newSwitchBoxField.setText(konfDat.newSwitchBoxPIN);
		newSwitchBoxField.setEnabled(pinEnable);
		newSwitchBoxField.addListener(SWT.Verify, myDigitVerifier);
		formData = new FormData(width * DatenTransfer.PIN_LIMIT_MAX, SWT.DEFAULT);
		formData.left = new FormAttachment(oldSwitchBoxField, 0, SWT.LEFT);
		formData.top = new FormAttachment(oldSwitchBoxField);
		newSwitchBoxField.setLayoutData(formData);

		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(newSwitchBoxField, 0, SWT.CENTER);
		newSwitchLabel.setLayoutData(formData);

		// Switchbox-Teilnehmer
		Label teilnLabel = new Label(switchBoxGrp, SWT.NONE);
		teilnLabel.setText(teilnTxt);
		formData = new FormData();
		formData.left = new FormAttachment(newSwitchBoxField, 0, SWT.CENTER);
		formData.top = new FormAttachment(newSwitchBoxField, 10);
		teilnLabel.setLayoutData(formData);

		Listener mySpinListener = new Listener() {
			public void handleEvent(Event e) {
				tabSwitchChange |= (1 << 1);
			}
		};

		for(int i = 0; i < MAX_KLINGELTASTEN; i++) {
			tastenLabelGeneral[i] = new Label(switchBoxGrp, SWT.NONE);
			tastenLabelGeneral[i].setText(tastenTxt[i]);
			formData = new FormData();
			formData.left = new FormAttachment(0);
			// Each key label sits below the spinner of the key before it. The first sits below the
			// participants heading, so the rows stack in order.
			formData.top = (i == 0) ? new FormAttachment(teilnLabel)
				: new FormAttachment(switchBoxSpin[i-1]);
			tastenLabelGeneral[i].setLayoutData(formData);

			Spinner spinner = new Spinner(switchBoxGrp, SWT.BORDER);
			spinner.setMinimum(1);
			spinner.setMaximum(switchbox.maxTeilnehmer[konfDat.switchBoxTyp]);
			// konfDat.klingel must hold at least MAX_KLINGELTASTEN entries, because every row
			// reads its participant number here.
			spinner.setSelection(konfDat.klingel[i].switchBoxTln);
			spinner.setIncrement(1);
			spinner.setPageIncrement(1);
			spinner.setTextLimit(1);
			spinner.pack();
			spinner.addListener(SWT.Verify, mySpinVerifier);
			spinner.addListener(SWT.Selection, mySpinListener);
			formData = new FormData();
			formData.left = new FormAttachment(teilnLabel, 0, SWT.CENTER);
			formData.top = new FormAttachment(tastenLabelGeneral[i], 0, SWT.CENTER);
			spinner.setLayoutData(formData);
			switchBoxSpin[i] = spinner;

			// All MAX_KLINGELTASTEN rows are always created so the arrays hold no nulls. Rows at
			// or above the configured key count are only disabled.
			if (i >= konfDat.tastenanzahl) {
				tastenLabelGeneral[i].setEnabled(false);
				spinner.setEnabled(false);
			}
		}
		switchBoxGrp.pack();
		// ------------------------------------------------------------------------


		comp.layout();
		Point switchBoxArea = switchBoxGrp.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Column 1 ends its first row at a fixed offset taken from the switch box height rather
		// than from its own content. This lets rows 1 and 2 together fill the switch box height.
		// For example, a switch box 220 px high gives (220 - 20) / 2 = 100 px. The second row then
		// starts one TAB_HOR_SPACING lower and ends at the switch box bottom (line 507).
		doorOpenTimeData.bottom = new FormAttachment(0, ((switchBoxArea.y - TAB_HOR_SPACING) / 2));
		doorCallData.bottom = new FormAttachment(switchBoxGrp, 0, SWT.BOTTOM);



		// Sonstige Versorgung - I/O-Box
		Group ioBoxGrp = new Group(comp, SWT.SHADOW_NONE);
		ioBoxGrp.setText(ioBoxTxt);
		FormData ioBoxData = new FormData(SWT.DEFAULT, SWT.DEFAULT);
		ioBoxData.left = new FormAttachment(talkDurationGrp);
		ioBoxData.top = new FormAttachment(switchBoxGrp);
		// The I/O box is as wide as the switch box above it, and its bottom matches the date
		// group, so the third column ends level with the rest.
		ioBoxData.right = new FormAttachment(switchBoxGrp, 0, SWT.RIGHT);
		ioBoxData.bottom = new FormAttachment(transmitDateGrp, 0, SWT.BOTTOM);
		ioBoxGrp.setLayoutData(ioBoxData);
		GridLayout ioBoxLayout = new GridLayout(2, false);
		ioBoxLayout.marginWidth = GROUP_MARGIN_WIDTH;
		ioBoxLayout.marginHeight = GROUP_MARGIN_HEIGHT;
		ioBoxLayout.horizontalSpacing = GROUP_SPACING;
		ioBoxLayout.verticalSpacing = GROUP_SPACING;
		ioBoxGrp.setLayout(ioBoxLayout);

		// I/O-Box-Typ
		Label typeIOLabel = new Label(ioBoxGrp, SWT.NONE);
		typeIOLabel.setText(typeTxt);
		typeIOCombo = new Combo(ioBoxGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
		typeIOCombo.setItems(iobox.bezeichnung);
		typeIOCombo.select(konfDat.ioModulTyp);
		typeIOCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				konfDat.ioModulTyp = typeIOCombo.getSelectionIndex();
				// The I/O box PIN fields are enabled for every type index above 0. This matches
				// the initial state set on line 544.
				boolean pinEnable = (konfDat.ioModulTyp > 0) ? true : false;
				oldIOBoxField.setEnabled(pinEnable);
				newIOBoxField.setEnabled(pinEnable);
				tabSwitchChange |= (1 << 0);
			}
		});

		// I/O-Box-PIN-Daten
		pinEnable = (konfDat.ioModulTyp > 0) ? true : false;
		Label oldIOLabel = new Label(ioBoxGrp, SWT.NONE);
		oldIOLabel.setText(oldTxt);
		oldIOBoxField = new Text(ioBoxGrp, SWT.BORDER);
		oldIOBoxField.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		oldIOBoxField.setText(konfDat.oldIOBoxPIN);
		oldIOBoxField.setEnabled(pinEnable);
		oldIOBoxField.addListener(SWT.Verify, myDigitVerifier);
		grData = new GridData(width * DatenTransfer.PIN_LIMIT_MAX, SWT.DEFAULT);
		oldIOBoxField.setLayoutData(grData);

		Label newIOLabel = new Label(ioBoxGrp, SWT.NONE);
		newIOLabel.setText(newTxt);
		newIOBoxField = new Text(ioBoxGrp, SWT.BORDER);
		newIOBoxField.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		newIOBoxField.setText(konfDat.newIOBoxPIN);
		newIOBoxField.setEnabled(pinEnable);
		newIOBoxField.addListener(SWT.Verify, myDigitVerifier);
		grData = new GridData(width * DatenTransfer.PIN_LIMIT_MAX, SWT.DEFAULT);
		newIOBoxField.setLayoutData(grData);
	} // Ende createGeneralTabGUI ----------------------------------------------------------


}
