package core;
import java.io.InputStream;
import java.util.ArrayList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import transfer.DatenTransfer;

public class DoorlineKonfig {

	public enum GeraeteTypen {
		TYP_DL_PRO, TYP_DL_EXKLUSIV
	}

	public static final int TAB_CALL_INDEX = 1;
	public static final int TAB_BELL_INDEX = 4;
	public static final int TAB_CODE_INDEX = 5;
	public static final int MAX_KLINGELTASTEN = 4;
	private final GUIExtension guiExt;
	private final Animation anim;
	private final Rectangle displayBounds;
	public final EinstellungsDaten einst;
	public final Display display;
	public final Shell topLevelShell;

	public Color[] bellColor = new Color[MAX_KLINGELTASTEN];
	public Color[] bellTextColor = new Color[MAX_KLINGELTASTEN];

	public Color displColor;
	public Color frameColor;
	public Color houseColor;
	public Font[] bellFont = new Font[MAX_KLINGELTASTEN];
	public int xTop;
	public int yTop;
	public final String[] fileMessages = new String[3];
	Image tgIcon;
	private KonfigurationsDaten konfDat;
	private final DatenTransfer dataTrans;
	private final Shell animShell;
	private Image displColorImage;
	private Image frameColorImage;
	private Image houseColorImage;
	private Image[] klingelColorImage = new Image[MAX_KLINGELTASTEN];

	private String hinweisZurSicherung;
	final String pinMenuTxt;
	final String firmwareUpdateMenuTxt;

	/**
	 * Builds the whole main window (menus, toolbar, tab pages, animation shell), runs the SWT
	 * event loop until the main shell is disposed, then frees every image, colour and font and
	 * finally the display. The method does not return while the window is open.
	 */
	private void createTopLevelGUI() {
		// Vorbesetzen der Zeichenketten und des Flags für Menüs
		final String[] menuBarStrings = { Messages.getString("DlKonfTxt.140"), Messages.getString("DlKonfTxt.141"),
				Messages.getString("DlKonfTxt.142"), Messages.getString("DlKonfTxt.143"),
				Messages.getString("DlKonfTxt.144"), Messages.getString("DlKonfTxt.145") };
		final String endMenuString = Messages.getString("DlKonfTxt.146");
		final String[] infoMenuStrings = { Messages.getString("DlKonfTxt.147"), Messages.getString("DlKonfTxt.148") };
		final String[] typeMenuStrings = { "Doorline Pro", "Doorline Exclusive" };
		final String[] languageMenuStrings = { Messages.getString("DlKonfTxt.151"), Messages.getString("DlKonfTxt.152"),
				Messages.getString("DlKonfTxt.153") };

		final String[] tabStrings = { Messages.getString("DlKonfTxt.154"), Messages.getString("DlKonfTxt.155"),
				Messages.getString("DlKonfTxt.156"), Messages.getString("DlKonfTxt.157"),
				Messages.getString("DlKonfTxt.158"), Messages.getString("DlKonfTxt.159"),
				Messages.getString("DlKonfTxt.160"), Messages.getString("DlKonfTxt.161") };
		// The order must match the indices used below: 0 new, 1 open, 2 save, 3 separator, 4
		// factory reset, 5 download, 6 upload. Menu items, toolbar items and listeners all refer
		// to these positions.
		final String[] toolStrings = { Messages.getString("DlKonfTxt.162"), Messages.getString("DlKonfTxt.163"),
				Messages.getString("DlKonfTxt.164"), "", Messages.getString("DlKonfTxt.166"),
				Messages.getString("DlKonfTxt.167"), Messages.getString("DlKonfTxt.168") };

		final String iconWarnMessage = Messages.getString("DlKonfTxt.169");
		final String messageDiscard = Messages.getString("DlKonfTxt.170");
		final String upThreadName = "BT-UploadSending";
		final String downThreadName = "BT-DownloadSending";

		final MenuItem[] typeRadioMenuItems = new MenuItem[typeMenuStrings.length];
		final MenuItem[] languageRadioMenuItems = new MenuItem[languageMenuStrings.length];
		final ArrayList<MenuItem> languageMenuList = new ArrayList<MenuItem>();

		final Image[] toolIcons = new Image[toolStrings.length];
		final ToolItem[] toolItems = new ToolItem[toolStrings.length];
		final TabItem[] tabItems = new TabItem[tabStrings.length];

		final Composite[] composites = new Composite[tabStrings.length];

		boolean iconWarning = false;

		// Anfang
		topLevelShell.setText("DoorlinePro Konfigurator");
		// A missing window icon is tolerated without any warning. Missing toolbar icons, by
		// contrast, set iconWarning.
		InputStream inStream = getClass().getResourceAsStream("/icons/TG-CR1.ico");
		if (inStream != null) {
			tgIcon = new Image(display, inStream);
			topLevelShell.setImage(tgIcon);
		}
		// File
		final Menu menuBar = new Menu(topLevelShell, SWT.BAR);
		topLevelShell.setMenuBar(menuBar);

		final MenuItem fileMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		fileMenuItem.setText(menuBarStrings[0]);
		final Menu fileMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		fileMenuItem.setMenu(fileMenu);

		final MenuItem originMenuItem = new MenuItem(fileMenu, SWT.PUSH);
		originMenuItem.setText(toolStrings[0]);

		inStream = getClass().getResourceAsStream("/icons/document-new.png");

		if (inStream != null) {
			toolIcons[0] = new Image(display, inStream);
			originMenuItem.setImage(toolIcons[0]);
		}
		else {
			// The item keeps working without an icon. A single warning for all missing icons is
			// shown after the window opens.
			iconWarning = true;
		}

		final MenuItem openMenuItem = new MenuItem(fileMenu, SWT.PUSH);
		openMenuItem.setText(toolStrings[1]);

		inStream = this.getClass().getResourceAsStream("/icons/document-open.png");
		if (inStream != null) {
			toolIcons[1] = new Image(display, inStream);
			openMenuItem.setImage(toolIcons[1]);
		}
		else {
			iconWarning = true;
		}
		final MenuItem saveMenuItem = new MenuItem(fileMenu, SWT.PUSH);
		saveMenuItem.setText(toolStrings[2]);
		inStream = this.getClass().getResourceAsStream("/icons/document-save.png");
		if (inStream != null) {
			toolIcons[2] = new Image(display, inStream);
			saveMenuItem.setImage(toolIcons[2]);
		}
		else {
			iconWarning = true;
		}
		final MenuItem endSeparatorItem = new MenuItem(fileMenu, SWT.SEPARATOR);
		endSeparatorItem.setEnabled(true);

		final MenuItem endMenuItem = new MenuItem(fileMenu, SWT.PUSH);
		endMenuItem.setText(endMenuString);
		endMenuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event e) {
				topLevelShell.dispose();
			}
		});
		// Execute

		final MenuItem executeMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		executeMenuItem.setText(menuBarStrings[1]);
		final Menu executeMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		executeMenuItem.setMenu(executeMenu);

		final MenuItem factoryMenuItem = new MenuItem(executeMenu, SWT.PUSH);
		factoryMenuItem.setText(toolStrings[4]);
		inStream = this.getClass().getResourceAsStream("/icons/configure.png");
		if (inStream != null) {
			toolIcons[4] = new Image(display, inStream);
			factoryMenuItem.setImage(toolIcons[4]);
		}
		else {
			iconWarning = true;
		}

		final MenuItem downMenuItem = new MenuItem(executeMenu, SWT.PUSH);
		downMenuItem.setText(toolStrings[5]);

		inStream = this.getClass().getResourceAsStream("/icons/download.png");
		if (inStream != null) {
			toolIcons[5] = new Image(display, inStream);
			downMenuItem.setImage(toolIcons[5]);
		}
		else {
			iconWarning = true;
		}
		final MenuItem upMenuItem = new MenuItem(executeMenu, SWT.PUSH);
		upMenuItem.setText(toolStrings[6]);
		inStream = this.getClass().getResourceAsStream("/icons/upload.png");
		if (inStream != null) {
			toolIcons[6] = new Image(display, inStream);
			upMenuItem.setImage(toolIcons[6]);
		}
		else {
			iconWarning = true;
		}
		final MenuItem pinMenuItem = new MenuItem(executeMenu, SWT.PUSH);
		pinMenuItem.setText(pinMenuTxt);
		final MenuItem firmwareUpdateMenuItem = new MenuItem(executeMenu, SWT.PUSH);
		firmwareUpdateMenuItem.setText(firmwareUpdateMenuTxt);
		final FileDialog fileDialog = new FileDialog(topLevelShell, SWT.OPEN);
		fileDialog.setFilterPath(System.getProperty("user.home"));

		// Gerätetyp (Pro, Exklusiv)
		final MenuItem typeMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		typeMenuItem.setText(menuBarStrings[2]);
		final Menu typeMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		typeMenuItem.setMenu(typeMenu);
		for (int i = 0; i < typeMenuStrings.length; i++) {
			typeRadioMenuItems[i] = new MenuItem(typeMenu, SWT.RADIO);
			typeRadioMenuItems[i].setText(typeMenuStrings[i]);
		}
		// The radio items are created in the same order as the GeraeteTypen constants, so the
		// ordinal picks the matching item. Reordering typeMenuStrings or the enum breaks this
		// mapping.
		typeRadioMenuItems[einst.geraeteTyp.ordinal()].setSelection(true);
		// Einstellungen
		final MenuItem einstMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		einstMenuItem.setText(menuBarStrings[3]);
		final Menu einstMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		einstMenuItem.setMenu(einstMenu);

		final MenuItem updateMenuItem = new MenuItem(einstMenu, SWT.CHECK);
		updateMenuItem.setText(Messages.getString("DlKonfTxt.181"));
		updateMenuItem.setSelection(einst.updateFlag);
		// Sprache
		final MenuItem languageMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		languageMenuItem.setText(menuBarStrings[4]);
		final Menu languageMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		languageMenuItem.setMenu(languageMenu);

		for (int i = 0; i < languageMenuStrings.length; i++) {
			languageRadioMenuItems[i] = new MenuItem(languageMenu, SWT.RADIO);
			languageRadioMenuItems[i].setText(languageMenuStrings[i]);
			languageMenuList.add(languageRadioMenuItems[i]);
		}
		// languageIndex must lie in 0..2, the size of languageMenuStrings. Otherwise this throws
		// before the window opens.
		languageRadioMenuItems[einst.languageIndex].setSelection(true);

		// Informationen
		final MenuItem infoMenuItem = new MenuItem(menuBar, SWT.CASCADE);
		infoMenuItem.setText(menuBarStrings[5]);
		final Menu infoMenu = new Menu(topLevelShell, SWT.DROP_DOWN);
		infoMenuItem.setMenu(infoMenu);

		final MenuItem firmwareVersionMenuItem = new MenuItem(infoMenu, SWT.PUSH);
		firmwareVersionMenuItem.setText(infoMenuStrings[0]);
		final MenuItem aboutMenuItem = new MenuItem(infoMenu, SWT.PUSH);
		aboutMenuItem.setText(infoMenuStrings[1]);
		final RowLayout rowlayout;
		// RowLayout für das Shell
		rowlayout = new RowLayout(SWT.VERTICAL);
		rowlayout.marginTop = 5;
		rowlayout.spacing = 10;
		topLevelShell.setLayout(rowlayout);
		final ToolBar toolbar;
		toolbar = new ToolBar(topLevelShell, SWT.HORIZONTAL);
		for (int i = 0; i < toolStrings.length; i++) {
			// Index 3 is the separator, so its toolStrings entry is empty and it has no icon. The
			// same index is skipped in the listener wiring and when icons are disposed.
			if (i != 3) {
				toolItems[i] = new ToolItem(toolbar, SWT.PUSH);
				if (toolIcons[i] != null) {
					toolItems[i].setImage(toolIcons[i]);
				}
				toolItems[i].setToolTipText(toolStrings[i]);
			}
			else {
				toolItems[i] = new ToolItem(toolbar, SWT.SEPARATOR);

			}
		}
		TabFolder tabFolder;
		tabFolder = new TabFolder(topLevelShell, SWT.TOP);

		for (int i = 0; i < tabStrings.length; i++) {
			tabItems[i] = new TabItem(tabFolder, SWT.NONE);
			tabItems[i].setText(tabStrings[i]);
			composites[i] = new Composite(tabFolder, SWT.NONE);
			composites[i].setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			tabItems[i].setControl(composites[i]);
		}

		// Listener für TabFolder
		tabFolder.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event e) {
				// Tab index 2 is the page built by createSwitchGUI. Leaving a switch setting, or
				// entering that page, triggers the change query and the info dialog.
				if (tabFolder.getSelectionIndex() == 2) {
					abfrageTabSwitchChange();
					infoDialogSBKontakt1();
				}
			}
		});

		final Listener originListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				collectFromWidgetsAndObjects();
				// The current widget values must be gathered first, so that the comparison with
				// compDat sees unsaved edits. Otherwise changes would be discarded without asking.
				if (konfDat.equals(dataTrans.compDat)) {
					dataTrans.origin();
				}
				else {
					final int answer = boxNotification(messageDiscard, SWT.ICON_WARNING | SWT.YES | SWT.NO);

					if (answer == SWT.YES) {
						dataTrans.origin();
					}
				}
			}
		};
		final Listener openListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				collectFromWidgetsAndObjects();
				if (konfDat.equals(dataTrans.compDat)) {
					dataTrans.open();
				}
				else {
					final int answer = boxNotification(messageDiscard, SWT.ICON_WARNING | SWT.YES | SWT.NO);

					if (answer == SWT.YES) {
						dataTrans.open();
					}
				}
			}
		};

		final Listener saveListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				if (!warnungKontaktOhneTaste(tabFolder)) {
					return;
				}
				dataTrans.save(tabFolder);
			}
		};
		final Listener factoryListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				// Only one transfer thread runs at a time. While sendThread is alive, a further
				// click is ignored silently. sendThread must already be non-null when this
				// listener first fires.
				if (!dataTrans.sendThread.isAlive()) {
					final String messageFactoryReset = Messages.getString("DlKonfTxt.182") + Messages.getString("DlKonfTxt.183");

					final int answer =
							boxNotification(messageFactoryReset, SWT.ICON_WARNING | SWT.YES | SWT.NO);

					if (answer == SWT.YES) {
						dataTrans.createProgressShell(toolStrings[4]);
						// Factory reset and download both use DownloadSending; the flag true
						// selects the factory-reset variant.
						dataTrans.sendThread = new Thread(dataTrans.new DownloadSending(true), downThreadName);
						dataTrans.sendThread.start();
					}
				}
			}
		};
		final Listener downloadListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				if (!dataTrans.sendThread.isAlive()) {
					dataTrans.createProgressShell(toolStrings[5]);
					dataTrans.sendThread = new Thread(dataTrans.new DownloadSending(false), downThreadName);
					dataTrans.sendThread.start();
				}
			}
		};
		final Listener uploadListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				if (!dataTrans.sendThread.isAlive()) {
					// The warning and the widget check run before the progress shell is created,
					// so a rejected upload leaves no progress window open.
					if (!warnungKontaktOhneTaste(tabFolder)) {
						return;
					}
					if (!checkFromWidgets(tabFolder)) {
						return;
					}
					dataTrans.createProgressShell(toolStrings[6]);
					// The widgets are collected only after the checks pass, so the upload thread
					// sends the checked values.
					collectFromWidgetsAndObjects();
					dataTrans.sendThread = new Thread(dataTrans.new UploadSending(false), upThreadName);
					dataTrans.sendThread.start();
				}
			}
		};
		final Listener pinListener = new Listener() {

			@Override
			public void handleEvent(final Event e) {
				guiExt.createPINShell();
			}
		};
		final Listener firmwareUpdateListener = new Listener() {

			@Override
			public void handleEvent(final Event e) {
				// The backup notice is shown only once per session. Once the text is set, later
				// updates skip the question, even if the first dialog was cancelled.
				if (hinweisZurSicherung == null) {
					hinweisZurSicherung = Messages.getString("DlKonfTxt.184") + Messages.getString("DlKonfTxt.185")
							+ Messages.getString("DlKonfTxt.186");
					final int selectedButton =
							boxNotification(hinweisZurSicherung, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					if (selectedButton == SWT.CANCEL) {
						return;
					}

				}
				// open() returns null when the dialog is cancelled. That null is passed on as is
				// to startFirmwareUpdate.
				final String fileName = fileDialog.open();
				guiExt.startFirmwareUpdate(fileName, "BT-UploadSending");
			}
		};

		// Typ der Sprechstelle -------------------------------

		final Listener typeProRadioMenuListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {

				final GeraeteTypen bisherigerTyp = einst.geraeteTyp;
				final MenuItem item = (MenuItem) e.widget;
				// The radio group also fires on the item being deselected. The check below ignores
				// the event that does not change the type.
				einst.geraeteTyp = item.getSelection() ? GeraeteTypen.TYP_DL_PRO : GeraeteTypen.TYP_DL_EXKLUSIV;
				if (einst.geraeteTyp == bisherigerTyp) {
					return;
				}
				writeOptionsFileWithinListener();
				changeAnimationShell(einst.geraeteTyp);
			}
		};

		// Sprache ---------------------------------------
		final Listener languageRadioMenuListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				final int bisherigerIndex = einst.languageIndex;
				final MenuItem item = (MenuItem) e.widget;
				// Only the newly selected item acts. The deselection event of the old item is
				// ignored.
				if (item.getSelection()) {
					// The position in languageMenuList equals the index in languageMenuStrings,
					// because both are filled in the same loop.
					einst.languageIndex = (byte) languageMenuList.indexOf(item);
					if (einst.languageIndex == bisherigerIndex) {
						return;
					}
					writeOptionsFileWithinListener();
					final String message = Messages.getString("DlKonfTxt.187");
					boxNotification(message, SWT.ICON_INFORMATION | SWT.OK);
				}
			}
		};
		final Listener updateMenuListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				final MenuItem item = (MenuItem) e.widget;
				einst.updateFlag = item.getSelection();
				writeOptionsFileWithinListener();
			}
		};
		final Listener firmwareVersionListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				String message;
				if (dataTrans.firmwareVersion != null) {
					message = Messages.getString("DlKonfTxt.188") + dataTrans.firmwareVersion;
				}
				else {
					message = Messages.getString("DlKonfTxt.189");
				}
				boxNotification(message, SWT.ICON_INFORMATION | SWT.OK);
			}
		};
		final Listener aboutListener = new Listener() {
			@Override
			public void handleEvent(final Event e) {
				// Ubergang zu guiExt
				guiExt.createAboutShell();
			}
		};

		// Change Listener verbinden
		originMenuItem.addListener(SWT.Selection, originListener);
		openMenuItem.addListener(SWT.Selection, openListener);
		saveMenuItem.addListener(SWT.Selection, saveListener);
		factoryMenuItem.addListener(SWT.Selection, factoryListener);
		downMenuItem.addListener(SWT.Selection, downloadListener);
		upMenuItem.addListener(SWT.Selection, uploadListener);
		pinMenuItem.addListener(SWT.Selection, pinListener);
		firmwareUpdateMenuItem.addListener(SWT.Selection, firmwareUpdateListener);
		// Only the Pro item gets the listener. Selecting Exclusive deselects Pro, which fires this
		// listener with getSelection() false, and that yields TYP_DL_EXKLUSIV. Two radio items
		// therefore need just one listener.
		typeRadioMenuItems[GeraeteTypen.TYP_DL_PRO.ordinal()].addListener(SWT.Selection, typeProRadioMenuListener);
		updateMenuItem.addListener(SWT.Selection, updateMenuListener);
		for (int i = 0; i < languageMenuStrings.length; i++) {
			languageRadioMenuItems[i].addListener(SWT.Selection, languageRadioMenuListener);
		}
		firmwareVersionMenuItem.addListener(SWT.Selection, firmwareVersionListener);
		aboutMenuItem.addListener(SWT.Selection, aboutListener);
		toolItems[0].addListener(SWT.Selection, originListener);
		toolItems[1].addListener(SWT.Selection, openListener);
		toolItems[2].addListener(SWT.Selection, saveListener);
		toolItems[4].addListener(SWT.Selection, factoryListener);
		toolItems[5].addListener(SWT.Selection, downloadListener);
		toolItems[6].addListener(SWT.Selection, uploadListener);

		// Inhalte der Tabs aufbauen
		createGeneralTabGUI(composites[0]);
		createCallingNumbersGUI(composites[TAB_CALL_INDEX]);

		createSwitchGUI(composites[2]);

		createAppearanceGUI(composites[3]);

		createBellGUI(composites[TAB_BELL_INDEX]);
		createCodeKeyGUI(composites[TAB_CODE_INDEX]);

		guiExt.createOperatingModeGUI(composites[6]);

		guiExt.createDoorOpenGUI(composites[7]);

		Point pAnim;
		// Animationsshells aufbauen
		pAnim = createAnimationShell();
		// All tab contents and the animation shell must exist before packing, otherwise the sizes
		// used for centring would be too small.
		tabFolder.pack();
		topLevelShell.pack();

		final Point pTop = topLevelShell.getSize();
		// Centres the main shell and the animation shell side by side, with a 20 pixel gap between
		// them. Example: display width 1920, shell 800 and animation 400 give (1920 - 1220) / 2 =
		// 350. If the pair is wider than the display, the result is clamped to 0.
		xTop = Math.max((displayBounds.width - (pTop.x + pAnim.x + 20)) / 2, 0);
		// The y position is not clamped. If either shell is taller than the display, yTop becomes
		// negative.
		yTop = (displayBounds.height - Math.max(pAnim.y, pTop.y)) / 2;

		topLevelShell.setLocation(xTop, yTop);
		// Maximalwert x = displayBounds.width - pAnim.x
		final int xAnim = Math.min(xTop + pTop.x + 20, displayBounds.width - pAnim.x);
		animShell.setLocation(xAnim, yTop);

		// If the animation file could not be loaded, the window is shown only long enough for the
		// error box and is then disposed. The event loop below then exits at once.
		if (anim.fileOpenOK) {
			topLevelShell.open();
			animShell.setVisible(true);
			// Starts the repaint cycle. runnableAlways re-arms itself every drawInterval until the
			// display goes away.
			display.timerExec(anim.drawInterval, runnableAlways);
			if (iconWarning) {
				boxNotification(iconWarnMessage, SWT.ICON_WARNING | SWT.OK);
			}
			if (einst.updateFlag) {
				guiExt.checkVersionFile();
			}
		}
		else {
			topLevelShell.open();
			// fileMessageIndex must lie in 0..2, the size of fileMessages.
			boxNotification(fileMessages[anim.fileMessageIndex], SWT.ICON_ERROR | SWT.OK);
			topLevelShell.dispose();
		}
		while (!topLevelShell.isDisposed()) {
			// Abschliessen, wenn Windows-Button zum Schliessen gedrueckt wird
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		animShell.dispose();
		if (tgIcon != null) {
			tgIcon.dispose();
		}

		for (int i = 0; i < toolStrings.length; i++) {
			if (((i != 3) && (toolIcons[i] != null))) {
				toolIcons[i].dispose();
			}
		}
		// These images, colours and fonts are assumed to have been created by the tab and
		// animation setup. Any null entry would throw here, before display.dispose() runs.
		displColorImage.dispose();
		frameColorImage.dispose();
		houseColorImage.dispose();
		displColor.dispose();
		for (int i = 0; i < MAX_KLINGELTASTEN; i++) {
			klingelColorImage[i].dispose();
			bellColor[i].dispose();
			bellTextColor[i].dispose();
			bellFont[i].dispose();
		}
		frameColor.dispose();
		houseColor.dispose();
		// This must come last, because all resources above belong to this display.
		display.dispose();
	}

	/**
	 * Repaints the animation and schedules itself again, giving a fixed-interval timer on the UI
	 * thread.
	 */
	private final Runnable runnableAlways = new Runnable() {
		@Override
		public void run() {
			canvas.repaint();
			display.timerExec(anim.drawInterval, this);
		}
	};

}
