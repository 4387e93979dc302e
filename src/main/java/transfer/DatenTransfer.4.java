package transfer;

import core.Animation;
import core.DoorlineKonfig;
import core.GUIExtension;
import core.KonfigurationsDaten;
import core.Messages;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.imageio.ImageIO;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

public class DatenTransfer {
	private final Animation anim;
	private final DoorlineKonfig konfig;
	private GUIExtension guiExt;
	private final boolean testProperty;

	private KonfigurationsDaten konfDat;
	private final Rectangle[] tastenKoordDL = new Rectangle[DoorlineKonfig.MAX_KLINGELTASTEN];

	public ByteArrayOutputStream tempImgArrayStream;
	public ByteArrayOutputStream tempLogoArrayStream;
	private DataOutputStream dos;

	private byte[] dataBuf;

	public class UploadSending implements Runnable {
		private BufferedImage tempImgToSend;
		private int[] originalImageArray;
		private Point originalPref = new Point(0, 0);
		private RGB originalBackgr = new RGB(0, 0, 0);
		private int originalIndex;

		private class LittleEndianDataOutputStream extends DataOutputStream {

			LittleEndianDataOutputStream(OutputStream out) {
				super(out);
			}

			void writeLEShort(int v) throws IOException {
				// Writes the low byte first, so the two bytes of each 16-bit RGB565 pixel go out
				// in little-endian order. DataOutputStream.writeShort would write them big-endian.
				write(v & 0xFF);
				write((v >> 8) & 0xFF);
			}
		}

		private BufferedImage createOriginalTFTImage() throws IOException {
			// The display is 480x272 in RGB565, so every pixel is one unsigned short.
			BufferedImage original = new BufferedImage (480, 272, BufferedImage.TYPE_USHORT_565_RGB);
			Graphics2D g2 = original.createGraphics();
			tempImgToSend = null;
			// Hintergrundbild bei Klingeltasten, Farbbild wird nacher darüber gerendert
			if (!konfDat.lcd.farbenOderBilder && konfDat.lcd.grafikName != null) {
				if (tempImgArrayStream != null) {
					byte[] buf = tempImgArrayStream.toByteArray();
					g2.drawImage(ImageIO.read(new ByteArrayInputStream(buf)), 0, 0, null);
				} else {
					if (!konfig.hintergrundGrafik.exists()) {
						throw new IOException(konfig.fileMessages[1]);
					}
					Image localImg = ImageIO.read(konfig.hintergrundGrafik);
					if (localImg == null) {
						throw new IOException(konfig.fileMessages[0]);
					}
					localImg = localImg.getScaledInstance(480, 272, Image.SCALE_SMOOTH);
					tempImgToSend = new BufferedImage(480, 272, BufferedImage.TYPE_USHORT_565_RGB);
					tempImgToSend.createGraphics().drawImage(localImg, 0, 0, null);
					g2.drawImage(tempImgToSend, 0, 0, null);
				}
			} else {
				g2.setBackground(anim.displColor);
				g2.clearRect(0, 0, 480, 272);
			}
			// Zu oberst das Layout
			Runnable redrawOriginal = new Runnable() {
				public void run() {
					originalImageArray = konfig.klingeltastenRedrawOriginal(
							originalIndex,
							konfDat.tastenanzahl,
							anim.scaleFactorX,
							anim.scaleFactorY,
							originalPref,
							originalBackgr);
				}
			};
			// originalIndex is a field so that redrawOriginal can read it on the display thread.
			// syncExec blocks until the redraw is done, so originalImageArray, originalPref and
			// originalBackgr belong to this index when the layout is drawn.
			for (originalIndex = 0; originalIndex < konfDat.tastenanzahl; originalIndex++) {
				// Original Redraw Farbbild-Taste an Image Processor übergeben
				konfig.display.syncExec(redrawOriginal);
				// The button rectangles stored here are what prepareButtonImgForUpload later cuts
				// out of the image. This loop must therefore run before any button upload.
				tastenKoordDL[originalIndex] = anim.klingeltastenLayoutOriginal(
						g2, 
						originalIndex, 
						konfDat.tastenanzahl, 
						anim.scaleFactorX, 
						anim.scaleFactorY, 
						originalImageArray, 
						originalPref, 
						originalBackgr);
			}
			return original;
		}
		
		private BufferedImage createOriginalLogoImage() throws IOException {
			BufferedImage original = new BufferedImage (480, 272, BufferedImage.TYPE_USHORT_565_RGB);
			Graphics2D g2 = original.createGraphics();
			if (tempLogoArrayStream == null) {
				if (!konfig.logoGrafik.exists()) {
					throw new IOException(konfig.fileMessages[1]);
				}
				Image localImg = ImageIO.read(konfig.logoGrafik);
				if (localImg == null) {
					throw new IOException(konfig.fileMessages[0]);
				}
				localImg = localImg.getScaledInstance(480, 272, Image.SCALE_SMOOTH);
				g2.drawImage(localImg, 0, 0, null);
			}
			// The logo covers the whole screen, so slot 0 gets the full 480x272 rectangle. Nothing
			// is drawn when tempLogoArrayStream is set, which leaves the image black.
			tastenKoordDL[0] = new Rectangle(0, 0, 480, 272);
			return original;
		}

		private byte[] prepareButtonImgForUpload(int index, BufferedImage original) throws IOException {
			BufferedImage bi = original.getSubimage(
					tastenKoordDL[index].x, 
					tastenKoordDL[index].y, 
					tastenKoordDL[index].width, 
					tastenKoordDL[index].height);
			// The cut-out is copied into a new image of its own. getSubimage shares the parent's
			// buffer, and its data would otherwise start at the wrong offset.
			BufferedImage bi2 = new BufferedImage(tastenKoordDL[index].width, tastenKoordDL[index].height, BufferedImage.TYPE_USHORT_565_RGB);		
			bi2.createGraphics().drawImage(bi, 0, 0, null);
			Raster r = bi2.getData();
			DataBufferUShort db= (DataBufferUShort) r.getDataBuffer();
			short[] buf= db.getData();
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(256 * 256 * 2);
						LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(baos);) {				
				// In test mode only the first 8192 pixels are sent, whatever the button size. This
				// throws if the button has fewer pixels than that.
				int len = testProperty ? 8192 : buf.length;
				for (int i = 0; i < len; i ++)
					dos.writeLEShort(buf[i]);
				return baos.toByteArray();
			}
		}

		private byte[] prepareSoundForUpload(int index) throws IOException {
			InputStream inStream = this.getClass().getResourceAsStream("/Klang/" + anim.klGrafik.getSoundFiles()[konfDat.klingel[index].klangIndex]);
			if (inStream == null) throw new IOException(konfig.soundNotFound);
			try (BufferedInputStream bis = new BufferedInputStream(inStream);){
				// available() is treated as the whole file length. read() must fill the buffer in
				// one call, otherwise the upload fails with an error.
				int len = testProperty ? 16384 : bis.available();
				byte[] feld = new byte[len];
				if (bis.read(feld) != len)
					throw new IOException(Messages.getString("DatTransTxt.43")); //$NON-NLS-1$
				return feld;
			}
		}

		// Überprüft wurde die Hintergrundgrafik schon in createOriginalTFTImage
		private byte[] prepareBackgrImgForUpload() throws IOException {
			// This relies on createOriginalTFTImage having set tempImgToSend. It stays null when
			// colours are used, when no graphic name is set, or when the background came from
			// tempImgArrayStream.
			Raster r = tempImgToSend.getData();
			DataBufferUShort dBuf= (DataBufferUShort) r.getDataBuffer();
			short[] buf= dBuf.getData();
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(480 * 272 * 2);
					LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(baos);) {				
				// In test mode only 80 * 120 = 9600 pixels are sent instead of the full 480 * 272
				// = 130560.
				int len = testProperty ? 80 * 120 : buf.length;
				for (int i = 0; i < len; i ++)
					dos.writeLEShort(buf[i]);
				return baos.toByteArray();
			}
		}

		private BufferedImage createOriginalStandbyImage() throws IOException {
			BufferedImage original = new BufferedImage (480, 272, BufferedImage.TYPE_USHORT_565_RGB);
			Graphics2D g2 = original.createGraphics();
			if (!guiExt.standbyGrafik.exists()) {
				throw new IOException(konfig.fileMessages[1]);
			}
			Image localImg = ImageIO.read(guiExt.standbyGrafik);
			if (localImg == null) {
				throw new IOException(konfig.fileMessages[0]);
			}
			localImg = localImg.getScaledInstance(480, 272, Image.SCALE_SMOOTH);
			g2.drawImage(localImg, 0, 0, null);
			return original;
		}

		private byte[] prepareStandbyImgForUpload(BufferedImage bi) throws IOException {
			Raster r = bi.getData();
			DataBufferUShort dBuf= (DataBufferUShort) r.getDataBuffer();
			short[] buf= dBuf.getData();
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(480 * 272 * 2);
					LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(baos);) {				
				for (int i = 0; i < buf.length; i ++)
					dos.writeLEShort(buf[i]);
				return baos.toByteArray();
			}
		}

		private byte[] prepareDateTimeForUpload() {
			byte[] feld = new byte[7];
			Calendar cal = Calendar.getInstance();
			feld[0] = (byte) cal.get(Calendar.SECOND);
			feld[1] = (byte) cal.get(Calendar.MINUTE);
			feld[2] = (byte) cal.get(Calendar.HOUR_OF_DAY);
			// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so this sends 0 to 6 with Sunday as
			// 0.
			feld[3] = (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1);
			feld[4] = (byte) cal.get(Calendar.DAY_OF_MONTH);
			feld[5] = (byte) (cal.get(Calendar.MONTH) + 1);
			// Calendar.MONTH counts from 0, so 1 is added. For example, March gives 2 and is sent
			// as 3.
			feld[6] = (byte) ((cal.get(Calendar.YEAR) - 2000) % 100);
			return feld;
		}
	} // UploadSending
} // DatenTransfer
