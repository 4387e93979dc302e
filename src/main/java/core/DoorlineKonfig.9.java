package core;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;

import transfer.DatenTransfer;

public class DoorlineKonfig {
	public enum GeraeteTypen{TYP_DL_PRO, TYP_DL_EXKLUSIV};

	static final  int GROUP_SPACING = 8;
	private final Animation anim;
	private final Animation.MyAWTCanvas canvas;
	private KonfigurationsDaten konfDat;
	public final Display display;
	public final Shell topLevelShell;
	private final Shell animShell;
	private final Rectangle displayBounds;

	private Composite deckelComp;     // Komponente für awt-Canvas
	private int indexKontakt;         // Kontaktnummer
	private int tabSwitchChange;      // 0=Daten unverändert, Bit 0: Typ geändert
	public int xTop, yTop;            // Basiskoordinaten des Hauptfensters

	private final String messageKontakt;
	private final SwitchBox switchbox;
	private final IOBox iobox;
	private Combo kontaktCombo;
	private final Button schaltRadioBut[] = new Button[SchaltKont.texte.length];  
	private Button codeKeyBut;
	private Text codeKeyPin;

	/**
	 * Repaints and reschedules itself every drawInterval until cancelled with timerExec(-1, ...).
	 */
	private final Runnable runnableAlways = new Runnable() { @Override public void run() {
		canvas.repaint();
		display.timerExec(anim.drawInterval, this);
	}};
	private final Runnable runnableOnce = new Runnable() { @Override public void run() {
		canvas.repaint();
	}};

	private void createCodeKeyGUI(Composite comp) {
		// separate Registerkarten "Codeschloss"
		final int COLUMN_SPACE = 20;
		String activeTxt = Messages.getString("DlKonfTxt.137");
		String pinTxt = "PIN"; //$NON-NLS-1$
		Label pinLabel;
		FormData formData;
		FormLayout layout = new FormLayout();
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		layout.spacing = GROUP_SPACING;
		comp.setLayout(layout);

		codeKeyBut = new Button(comp, SWT.CHECK);
		codeKeyBut.setText(activeTxt);
		codeKeyBut.setSelection(konfDat.codeschloss);

		pinLabel = new Label(comp, SWT.NONE);
		pinLabel.setText(pinTxt);

		codeKeyPin = new Text(comp, SWT.BORDER);
		codeKeyPin.setTextLimit(DatenTransfer.PIN_LIMIT_MAX);
		codeKeyPin.setText(konfDat.codeschlossPin);
		codeKeyPin.addListener(SWT.Verify, myDigitVerifier);

		int width = getCharExtent(comp);
		// PIN field is sized to hold PIN_LIMIT_MAX characters of the current font.
		formData = new FormData(width*DatenTransfer.PIN_LIMIT_MAX, SWT.DEFAULT);
		formData.left = new FormAttachment(pinLabel);
		formData.top = new FormAttachment(0);
		codeKeyPin.setLayoutData(formData);	
		formData = new FormData();
		formData.left = new FormAttachment(0);
		// Checkbox and label are vertically centred on the PIN field, which is anchored to the
		// top.
		formData.top = new FormAttachment(codeKeyPin, 0, SWT.CENTER);
		codeKeyBut.setLayoutData(formData);	
		formData = new FormData();
		formData.left = new FormAttachment(codeKeyBut, COLUMN_SPACE);
		formData.top = new FormAttachment(codeKeyPin, 0, SWT.CENTER);
		pinLabel.setLayoutData(formData);	
	}

	private Point createAnimationShell() {
		animShell.setLayout(new RowLayout());
		deckelComp = new Composite(animShell, SWT.EMBEDDED);
		// The embedded composite must include the frame shimmer on both sides of the lid.
		deckelComp.setLayoutData(new RowData(anim.DECKEL_WIDTH+2*anim.RAHMENSCHIMMER, anim.DECKEL_HEIGHT+2*anim.RAHMENSCHIMMER));
		Frame frame = SWT_AWT.new_Frame(deckelComp);
		frame.add(canvas);
		animShell.pack();
		return animShell.getSize();
	}

	private void changeAnimationShell(GeraeteTypen typ) {
		// Animation vollständig beenden
		display.timerExec(-1, runnableAlways);
		display.timerExec(-1, runnableOnce);
		// timerExec with -1 cancels both pending repaint timers; the sleep of one draw interval
		// plus 10 ms lets a repaint already running finish before the lid coordinates and image
		// are swapped.
		try { Thread.sleep(anim.drawInterval+10); } 
		catch (InterruptedException e) { }
		if(typ==GeraeteTypen.TYP_DL_PRO) { anim.initDeckelKoord(anim.deckelKoordPro, anim.absoluteScale); anim.deckelImg = anim.deckelPro; }
		else                             { anim.initDeckelKoord(anim.deckelKoordExklusiv, anim.absoluteScale); anim.deckelImg = anim.deckelExklusiv; }
		// ungewünschter Hack: Komponente für den Canvas neu anlegen
		deckelComp.dispose();
		deckelComp = new Composite(animShell, SWT.EMBEDDED);
		deckelComp.setLayoutData(new RowData(anim.DECKEL_WIDTH+2*anim.RAHMENSCHIMMER, anim.DECKEL_HEIGHT+2*anim.RAHMENSCHIMMER));
		Frame frame = SWT_AWT.new_Frame(deckelComp);
		frame.add(canvas);
		animShell.layout();
		animShell.pack();
		Point pAnim = animShell.getSize();

		Point pTop = topLevelShell.getSize();
		// Centres both shells side by side with a 20 px gap, never left of the screen edge; e.g. a
		// 1920 wide display with shells of 600 and 800 gives xTop = (1920-1420)/2 = 250.
		xTop = Math.max((displayBounds.width-(pTop.x+pAnim.x+20))/2, 0);
		yTop = (displayBounds.height-Math.max(pAnim.y, pTop.y))/2;
		topLevelShell.setLocation(xTop, yTop);
		// Clamped so the animation shell stays inside the right screen edge even if it then
		// overlaps the main window.
		int xAnim = Math.min(xTop+pTop.x+20, displayBounds.width-pAnim.x);
		animShell.setLocation(xAnim, yTop);

		// Animation wieder starten
		anim.repBackgr = Animation.RepaintRequest.COMPLETE;
		// WECHSEL frames, or any wave selection ordered at or before WECHSEL, need a continuous
		// repaint loop; otherwise a single repaint is enough.
		if(konfDat.rahmen.frameSel==KonfigurationsDaten.FrameRadioSelect.WECHSEL || konfDat.welle.waveSel.compareTo(KonfigurationsDaten.WaveRadioSelect.WECHSEL)<=0) 
			 display.timerExec(anim.drawInterval, runnableAlways);
		else display.timerExec(anim.drawInterval, runnableOnce);
	}

	private void abfrageTabSwitchChange() {
		if(tabSwitchChange != 0) {
			// Only bit 0 (type changed) is evaluated; the flag is cleared before the contact list
			// is rebuilt so the change is handled once.
			boolean typeChange = (tabSwitchChange&1) != 0; tabSwitchChange = 0;
			if(typeChange) {
				kontaktCombo.removeAll();
				for(int i=0; i<switchbox.maxKontakte[konfDat.switchBoxTyp]; i++) kontaktCombo.add(konfDat.kontakt.getItem(i));
				// IO box contacts follow all switch box contacts, so their offset is the contact
				// count of the last switch box type, not of the selected one.
				int offset = switchbox.maxKontakte[switchbox.maxKontakte.length-1];
				for(int i=0; i<iobox.maxKontakte[konfDat.ioModulTyp]; i++) kontaktCombo.add(konfDat.kontakt.getItem(offset+i));
				// After a type change the old index may not exist, so selection restarts at the
				// first contact.
				indexKontakt = 0;
				kontaktCombo.select(indexKontakt);
			}
			auswertungKontakte(indexKontakt, true);
		}
	}

	private boolean warnungKontaktOhneTaste(TabFolder folder) {
		abfrageTabSwitchChange();
		// Bit mask of the configured keys, e.g. 3 keys give 0b111 = 7.
		int maske = (1<<konfDat.tastenanzahl)-1;
		// dritter Schaltkontakt-Radiobutton gewählt, aber keine Taste zugeordnet
		if(schaltRadioBut[2].getSelection() && (konfDat.kontakt.taste[indexKontakt]&maske)==0) {
			// Switches to the third tab so the user sees the contact in question while the warning
			// is shown.
			folder.setSelection(2);  // Sicherheitsabfrage
			if(boxNotification(messageKontakt, SWT.ICON_WARNING | SWT.YES | SWT.NO) == SWT.NO) {
				infoDialogSBKontakt1();
				// Returning false keeps the user on the tab; true lets the tab change proceed.
				return false;
			}
		}
		return true;
	}

	private void writeOptionsFileWithinListener() {
		File dir = new File(System.getProperty("user.home"), "DoorlinePro-Daten"); //$NON-NLS-1$ //$NON-NLS-2$
		Path path = new File(dir, "options.dat").toPath();
		try { writeOptionsFile(path); } 
		catch (IOException ioe) { boxNotification(Messages.getString("DlKonfTxt.139"), SWT.ICON_ERROR); } //$NON-NLS-1$
	}

}
