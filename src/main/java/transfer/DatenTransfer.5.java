package transfer;

import core.DoorlineKonfig;
import core.GUIExtension;
import core.KonfigurationsDaten;
import core.Messages;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;

/**
 * Die Klasse stellt die Übertragung der Konfigurationsdaten und der Firmware per Bluetooth zur Verfügung.
 */
public class DatenTransfer
{
  private enum TransferResult
  {
    OK, EXCEPTION
  }

  private enum UploadStates
  {
    IDLE,
    TX_KENNUNG,
    TX_VERSION,
    TX_PIN,
    TX_DATE,
    TX_KONF_PREP,
    TX_KONF_DATA,
    TX_BUTTON_PREP,
    TX_BUTTON_DATA,
    TX_SOUND_PREP,
    TX_SOUND_DATA,
    TX_BACKGR_PREP,
    TX_BACKGR_DATA,
    TX_STANDBY_PREP,
    TX_STANDBY_DATA,  
    TX_FIRMW_PREP,
    TX_FIRMW_DATA,
    TX_COMPLETE,
    END,
    RX_ACK,
    RX_VERSION,
    RX_PIN
  };

  private final String transferMessageErrorEstablish = Messages.getString("DatTransTxt.3"); //$NON-NLS-1$
  private final String transferMessageErrorTrans = Messages.getString("DatTransTxt.4"); //$NON-NLS-1$
  private final String transferMessageErrorClose = Messages.getString("DatTransTxt.6"); //$NON-NLS-1$

  private final String transferMessageSuccess = Messages.getString("DatTransTxt.7"); //$NON-NLS-1$
  private final String transferMessageErrorWriteTempGraphics = Messages
      .getString("DatTransTxt.8"); //$NON-NLS-1$

  private final String theoreticalStreamWriteError = Messages
      .getString("DatTransTxt.18"); //$NON-NLS-1$

  private final String hgrBildTxt = Messages.getString("DatTransTxt.19"); //$NON-NLS-1$

  private final String standbyBildTxt = Messages.getString("DatTransTxt.20"); //$NON-NLS-1$

  private final DoorlineKonfig konfig;

  private GUIExtension guiExt;
  private KonfigurationsDaten konfDat;
  private final SerialPortProfileClient sppClient;
  private final Object txLock;
  private UploadStates uploadState, lastUpState;

  /** Anzahl der Datenpakete beim Up/Download */
  private int blockAnzahl;
  /** Block-Zähler */
  private int blockZhl, blockMerk;
  /** Zähler für die Position im Sendepuffer (dataBuf) */
  private int bufIndex;
  /** Zähler für Klingeltasten-Konfigurationen */
  private int tastenZhl;
  /** Wiederholungsgrenze und Empfangstimeout */
  private int repeatLimit, rxTimeout;
  /** Antwort des Geräts nach Abschluss eines Konfigurations-Uploads */
  private byte answerOnComplete;

  /** Verbindung aufgebaut bzw. PIN akzeptiert */
  private boolean btEstablished, pinApplied;

  /** Droppt das eigentliche Tastenbild für eventuelle Nachbearbeitung */
  public ByteArrayOutputStream tempImgArrayStream;

  /** Droppt das eigentliche Logo-Tastenbild für eventuelle Nachbearbeitung */
  public ByteArrayOutputStream tempLogoArrayStream;
  
  /** Droppt das Standby-Bild für eventuelle Nachbearbeitung */
  public ByteArrayOutputStream tempStandbyArrayStream;  

  /** hält den OutputStream für den Transfer */
  private DataOutputStream dos;

  private String formatName;
  /** hält die angeforderte PIN */
  private String requestedPIN;
  /** hält beim Up- und Download versch. Byte-Arrays */
  private byte[] dataBuf;
  /** hält den Time-Stamp für einen Connection-Handshake */
  private long timeStamp;

  /** nach erfolgreichem Upload übertragene Tastendaten */
  private final TastenDaten[] receivedButtons = new TastenDaten[DoorlineKonfig.MAX_KLINGELTASTEN];
  /** nach erfolgreichem Upload übertragene Klingelklänge */
  private final String[] receivedSounds = new String[DoorlineKonfig.MAX_KLINGELTASTEN];
  /** merkt sich die Klingelklangnamen, die zum Gerät gesendet werden. */
  private final String[] soundsToSend = new String[DoorlineKonfig.MAX_KLINGELTASTEN];

  /** hält die Vergleichsergebnisse beim Hochladen der Klingeltastenbilder */
  private boolean[] equalsResult;

  /** schließt die Fortschrittsanzeige und zeigt eine Meldung in der GUI an */
  private class GUINotification
      implements
        Runnable
  {
    String message = ""; //$NON-NLS-1$

    /**
     * GUINotification starts with style 1 and an empty message. Callers set both before each
     * syncExec.
     */
    int style = 1;

    @Override
    public void run()
    {
      closeProgressShell();
      // The given style is always combined with SWT.OK.
      konfig.boxNotification(message, style | SWT.OK);
    }
  }

  /** Runnable für die Aktualisierung der Fortschrittsanzeige beim Transfer */
  private Runnable refreshProgress = new Runnable()
  {
    @Override
    public void run()
    {
      refreshProgressShell(transferMessageRunning, 0);
    }
  };

  /**
   * Überträgt die Konfigurationsdaten bzw. die Firmware zum Gerät.
   */
  public class UploadSending
      implements
        Runnable
  {
    /**
     * hält die Tasteninformationsklasse für das Ermitteln der aktuellen Konfiguration für den Upload.
     */
    private final TastenDaten[] buttonsToSend = new TastenDaten[DoorlineKonfig.MAX_KLINGELTASTEN];

    /** hält das zu merkende TFT-Bild */
    private BufferedImage tempImgToSend;

    /** gibt an, ob Firmware geflashed wird */
    private boolean fwUpdate;

    @Override
    public void run()
    {
      String tasteTxt = Messages.getString("DatTransTxt.44"); //$NON-NLS-1$
      String klangTxt = Messages.getString("DatTransTxt.45"); //$NON-NLS-1$
      String transferMessageErrorSwitchBox = Messages.getString("DatTransTxt.46"); //$NON-NLS-1$

      // Until the PIN check passes, any failure is reported with the connection-setup text.
      String exceptionMessage = transferMessageErrorEstablish;
      /** Fehlercode der Übertragung */
      TransferResult result = TransferResult.OK;
      GUINotification guiNotify = new GUINotification();
      ExtendProgress extProgress = new ExtendProgress();
      Thread receiveThread = null;
      // merkt sich die erfolgreich gesendeten Tastendaten und Klänge
      boolean[] buttonsSent = new boolean[DoorlineKonfig.MAX_KLINGELTASTEN];
      boolean[] soundsSent = new boolean[DoorlineKonfig.MAX_KLINGELTASTEN];

      /**
       * hält für den Upload das aus der Konfiguration erzeugte TFT-Bild
       */
      BufferedImage originalTFTImage = null;

      BufferedImage originalStandbyImage = null;

      // Bluetooth-Adapter und Verbindung initialisieren
      if (!bluetoothConnectionAttempt(guiNotify))
        return;

      try
      {
        // Both states are reset before the stream opens, so a previous run's END or waiting state
        // cannot end or stall this loop at once.
        uploadState = UploadStates.IDLE;
        lastUpState = UploadStates.IDLE;
        dos = null;

        sppClient.openStream(); // vorher Verbindung aufbauen

        dos = sppClient.streamConnection.openDataOutputStream();

        // btEstablished is set only after both the stream and the output stream have opened.
        btEstablished = true;

        // Kommunikationstest mit Pinabfrage
        if (!pinAuthentication())
        {
          return;
        }

        // Laufzähler für die Übertragung besetzen
        blockMerk = -1;
        blockZhl = 0;
        bufIndex = 0;
        tastenZhl = 0;
        repeatLimit = 1;

        // Empfangsarray für die Klingeltastenvergleiche anlegen
        equalsResult = new boolean[DoorlineKonfig.MAX_KLINGELTASTEN];

        // From here on, exceptions are reported as transfer errors rather than connection errors.
        exceptionMessage = transferMessageErrorTrans;

        // Empfangsthread starten
        konfig.display.syncExec(refreshProgress);

        // The receiving thread gets the same fwUpdate flag, so both sides follow the same
        // sequence.
        receiveThread = new Thread(new UploadReceiving(fwUpdate),
            "BT-UploadReceiving"); //$NON-NLS-1$
        receiveThread.start();

        // An interrupt during this pause ends in the InterruptedException branch, which sets no
        // GUI message.
        Thread.sleep(1000);

        // Endlos-Schleife in der der Upstream gemanagt wird
        while (uploadState != UploadStates.END
            && !Thread.currentThread().isInterrupted())
        {
          switch (uploadState)
          {
            case TX_KENNUNG:
              // The opening identifier differs between a configuration upload and a firmware
              // update.
              if (!fwUpdate)
                dataBuf = ":2000\r".getBytes(); //$NON-NLS-1$
              else
                dataBuf = ":2003\r".getBytes(); //$NON-NLS-1$
              timeStamp = new Date().getTime();

              blockAnzahl = 1;
              dos.write(dataBuf, 0, dataBuf.length);

              // lastUpState records which send the coming answer belongs to before the state
              // switches to waiting.
              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_VERSION:
              dataBuf = new byte[4];
              blockAnzahl = 1;

              // Protokollversion 15, höchstwertiges Byte zuerst
              dataBuf[0] = (byte) (15 >> 24);
              dataBuf[1] = (byte) (15 >> 16);
              dataBuf[2] = (byte) (15 >> 8);
              dataBuf[3] = (byte) (15);
              blockTransfer(49);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_VERSION;
              break;
            case TX_PIN:
              dataBuf = requestedPIN.getBytes();
              blockAnzahl = 1;

              blockTransfer(50);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_PIN;
              break;
            case TX_DATE:
              dataBuf = prepareDateTimeForUpload();
              blockAnzahl = 1;

              blockTransfer(54);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_KONF_PREP:
              if (!konfDat.logotaste.aktiv)
                originalTFTImage = createOriginalTFTImage();
              else
                originalTFTImage = createOriginalLogoImage(); // alternatives TFT-Bild
              dataBuf = prepareKonfDatForUpload();

              // The block count is length / 4096 plus one, so 10000 bytes give 3 blocks and an
              // empty buffer still gives 1. An exact multiple such as 8192 bytes also gets the
              // extra block, which is then empty.
              blockAnzahl = (dataBuf.length / 4096) + 1;

              uploadState = UploadStates.TX_KONF_DATA;
              break;
            case TX_KONF_DATA:
              blockTransfer(48);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_BUTTON_PREP:
              // Fortschritts-Detail-Info füllen
              extProgress.detailTxt = tasteTxt + (tastenZhl + 1);
              konfig.display.syncExec(extProgress);

              dataBuf = prepareButtonImgForUpload(tastenZhl,
                  originalTFTImage);
              // The button is marked as sent when its data is prepared, before any
              // acknowledgement. Its data is taken over only if the whole upload ends with OK.
              buttonsSent[tastenZhl] = true;
              blockAnzahl = (dataBuf.length / 4096) + 1;

              uploadState = UploadStates.TX_BUTTON_DATA;
              break;
            case TX_BUTTON_DATA:
              // The packet type carries the button index, so button index 2 is sent as 66. Sounds
              // use 80 + index in the same way.
              blockTransfer(64 + tastenZhl);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_SOUND_PREP:
              // Fortschritts-Detail-Info füllen
              extProgress.detailTxt = klangTxt + (tastenZhl + 1);
              konfig.display.syncExec(extProgress);

              dataBuf = prepareSoundForUpload(tastenZhl);
              // As with buttons, the sound is marked before the device has acknowledged it.
              soundsSent[tastenZhl] = true;

              blockAnzahl = (dataBuf.length / 4096) + 1;

              uploadState = UploadStates.TX_SOUND_DATA;
              break;
            case TX_SOUND_DATA:
              blockTransfer(80 + tastenZhl);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_BACKGR_PREP:
              // The background image is sent only when the logo button is inactive and a button
              // image was kept. Otherwise the state moves straight on to the standby step.
              if (!konfDat.logotaste.aktiv && tempImgToSend != null)
              {
                extProgress.detailTxt = hgrBildTxt;
                konfig.display.syncExec(extProgress);
                dataBuf = prepareBackgrImgForUpload();

                blockAnzahl = (dataBuf.length / 4096) + 1;

                uploadState = UploadStates.TX_BACKGR_DATA;
              }
              else
                uploadState = UploadStates.TX_STANDBY_PREP;
              break;
            case TX_BACKGR_DATA:
              blockTransfer(96);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_STANDBY_PREP:
              // The standby image is sent only outside NORMAL mode, and only while no standby
              // image has been stored yet. A stored one causes it to be skipped.
              if (konfDat.betrieb.modus != KonfigurationsDaten.BetriebRadioSelect.NORMAL
                  && tempStandbyArrayStream == null)
              {
                extProgress.detailTxt = standbyBildTxt;
                konfig.display.syncExec(extProgress);
                originalStandbyImage = createOriginalStandbyImage();
                dataBuf = prepareStandbyImgForUpload(originalStandbyImage);

                blockAnzahl = (dataBuf.length / 4096) + 1;

                uploadState = UploadStates.TX_STANDBY_DATA;
              }
              else
                uploadState = UploadStates.TX_COMPLETE;
              break;
            case TX_STANDBY_DATA:
              blockTransfer(97);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_FIRMW_PREP:
              konfig.display.syncExec(extProgress);

              // The whole firmware file is read into memory before sending.
              dataBuf = Files.readAllBytes(konfig.firmwareFile.toPath());
              blockAnzahl = dataBuf.length / 4096 + 1;

              uploadState = UploadStates.TX_FIRMW_DATA;
              break;
            case TX_FIRMW_DATA:
              blockTransfer(53);

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            case TX_COMPLETE:
              // Fortschrittsanzeige festhalten, sofern Detailanzeige aktiv war
              if (extProgress.detailTxt != null)
                konfig.display.syncExec(holdProgress);

              // A zero-length packet with type 63 tells the device that the upload is complete.
              dataBuf = new byte[0]; // Datapacket mit Null-Länge schicken Ende!
              blockAnzahl = 1;

              blockTransfer(63);
              // rxTimeout is changed only after the final packet has gone out.
              rxTimeout = 150;

              lastUpState = uploadState;
              uploadState = UploadStates.RX_ACK;
              break;
            default:
              synchronized (txLock)
              {
                // This covers IDLE and the RX_* states. The sender waits up to 500 ms or until
                // txLock is notified, then re-checks uploadState, which it does not advance here.
                txLock.wait(500);
              }
          }
        }
      }
      catch (IOException | RuntimeException e)
      {
        // Only I/O and runtime failures set END and show a message. An interrupt only marks the
        // result as failed.
        uploadState = UploadStates.END;
        result = TransferResult.EXCEPTION;
        if (e instanceof RuntimeException)
          e.printStackTrace();
        guiNotify.message = exceptNotification(e, exceptionMessage);
        konfig.display.syncExec(guiNotify);
      }
      catch (InterruptedException e)
      {
        result = TransferResult.EXCEPTION;
      }
      finally
      {
        int zhl;
        String finalMessage;

        // bis zu 3 Versuche, die Verbindung zu schließen
        zhl = 0;
        finalMessage = transferMessageErrorClose;
        boolean done = false;
        do
        {
          try
          {
            if (receiveThread != null)
              receiveThread.join(); // muss zwingend vor dem dos close kommen

            if (dos != null)
              dos.close();

            if (sppClient.streamConnection != null)
              sppClient.streamConnection.close();

            done = true;

            // bei ordnungsgemäßem Abschluss die GUI über das Ergebnis
            // des Uploads informieren
            if (pinApplied && result == TransferResult.OK
                && !Thread.currentThread().isInterrupted())
            {
              // erfolgreich gesendete Tastendaten und Klänge übernehmen
              for (int i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++)
                // nur die gewählten Tasten-Felder belegen
                if (i < konfDat.tastenanzahl)
                {
                  if (buttonsSent[i] == true)
                    receivedButtons[i] = buttonsToSend[i];
                  if (soundsSent[i] == true)
                    receivedSounds[i] = soundsToSend[i];
                }
                else
                {
                  receivedButtons[i] = null;
                  receivedSounds[i] = null;
                }

              // GUI und Info-String bestücken
              guiNotify.style = SWT.ICON_INFORMATION;

              // The buffer starts at 48 characters and grows if the texts are longer.
              StringBuilder sb = new StringBuilder(48);
              sb.append(transferMessageSuccess);
              // Hinweis anhängen, wenn das Gerät den Abschluss mit Fehlercode beantwortet hat
              if (answerOnComplete == 21)
                sb.append(transferMessageErrorSwitchBox);
              guiNotify.message = sb.toString();
              konfig.display.syncExec(guiNotify);

              // gesendete Bilder für evtl. Weiterverarbeitung merken
              if (!konfDat.logotaste.aktiv)
              {
                // Without the logo button the stored logo image is discarded, so it is written
                // again the next time the logo is active.
                tempLogoArrayStream = null;

                // Tastenbild merken
                if (tempImgToSend != null)
                {
                  finalMessage = transferMessageErrorWriteTempGraphics;
                  tempImgArrayStream = new ByteArrayOutputStream(163840);
                  boolean b = ImageIO.write(tempImgToSend, formatName,
                      tempImgArrayStream);
                  tempImgToSend = null;
                  if (!b)
                    throw new IOException(theoreticalStreamWriteError);
                }
              }
              else if (tempLogoArrayStream == null)
              // Logo merken, sofern noch nicht erfolgt
              {
                finalMessage = transferMessageErrorWriteTempGraphics;
                tempLogoArrayStream = new ByteArrayOutputStream(163840);
                // The logo is written only once, while tempLogoArrayStream is still null.
                if (!ImageIO.write(originalTFTImage, formatName,
                    tempLogoArrayStream))
                  throw new IOException(theoreticalStreamWriteError);
              }

              // StandbyBild merken
              if (konfDat.betrieb.modus != KonfigurationsDaten.BetriebRadioSelect.NORMAL
                  && tempStandbyArrayStream == null)
              {
                finalMessage = transferMessageErrorWriteTempGraphics;
                tempStandbyArrayStream = new ByteArrayOutputStream(163840);
              
                if (!ImageIO.write(originalStandbyImage, formatName,
                    tempStandbyArrayStream))
                  throw new IOException(theoreticalStreamWriteError);
              }
            }
          }
          catch (IOException | InterruptedException ioe)
          {
            // This is a reference comparison. It matches only because finalMessage is assigned
            // from this very field before images are written. Dropping tempImgArrayStream keeps a
            // partly written button image from being kept.
            if (finalMessage == transferMessageErrorWriteTempGraphics)
              tempImgArrayStream = null;

            guiNotify.style = SWT.ICON_ERROR;
            guiNotify.message = finalMessage + ioe.toString();
            konfig.display.syncExec(guiNotify);
          }
        }
        while (!done && ++zhl < 3);
        // This runs after every upload that got past the Bluetooth setup, including after a failed
        // PIN check, but not for a firmware upload.
        if (!fwUpdate)
          guiExt.checkFirmwareVersions();
      }
    }
  }
}
