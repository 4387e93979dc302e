package core;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import org.eclipse.swt.SWT;

public class DoorlineKonfig {
	private final Animation anim;

	public final String[] fileMessages = new String[3];
	
	// Carries the values updated by openGraphicHandler back to the caller
	class ReturnHelper {
		File grafik;
		String name;
		ByteArrayOutputStream stream;
		BufferedImage tftImg;
		ReturnHelper(File grafik, String name, ByteArrayOutputStream stream, BufferedImage tftImg) {
			this.grafik = grafik;
			this.name = name;
			this.stream = stream;
			this.tftImg = tftImg;
		}
	}
	// Loads a graphic file (or uses the given image) and produces a copy scaled to the TFT size
	private ReturnHelper openGraphicHandler(String parent, BufferedImage bufImg, boolean condition, File grafik, String name, ByteArrayOutputStream stream, BufferedImage tftImg) {
		if (bufImg == null) {
			// A missing bufImg always clears tftImg, even when no file is loaded, so a stale
			// preview never survives.
			tftImg = null;
			if (parent != null && !condition && name != null) {
				File file = new File(parent, name);
				if (file.exists())
					try {
						java.awt.Image localImg = ImageIO.read(file);
						if (localImg != null) {
							grafik = file;
							// A file read from disk replaces any in-memory stream, so stream is
							// reset to null.
							stream = null;
							if (anim.fileOpenOK) {
								// Bild für lokale Kontrolle skalieren
								localImg = localImg.getScaledInstance(anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, java.awt.Image.SCALE_SMOOTH);
								tftImg = new BufferedImage(anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, BufferedImage.TYPE_INT_ARGB);
								// Drawing into an ARGB buffer forces the lazily scaled image to
								// render and keeps its transparency.
								tftImg.createGraphics().drawImage(localImg, 0, 0, null);
							}
						}
						else {
							boxNotification(fileMessages[0], SWT.ICON_ERROR | SWT.OK);
							// A null name in the result tells the caller the load failed; each
							// failure path also shows its own message from fileMessages.
							name = null;
						}
					} catch (IOException e) {
						boxNotification(fileMessages[2], SWT.ICON_ERROR | SWT.OK);
						name = null;
					}
				else {
					boxNotification(fileMessages[1], SWT.ICON_ERROR | SWT.OK);
					name = null;
				}
			}
		} else
			if (anim.fileOpenOK) {
				// Bild für lokale Kontrolle skalieren
				java.awt.Image localImg = bufImg.getScaledInstance(anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, java.awt.Image.SCALE_SMOOTH);
				tftImg = new BufferedImage(anim.TFTIMG_WIDTH, anim.TFTIMG_HEIGHT, BufferedImage.TYPE_INT_ARGB);
				tftImg.createGraphics().drawImage(localImg, 0, 0, null);
			}
		return new ReturnHelper(grafik, name, stream, tftImg);
	}
}
