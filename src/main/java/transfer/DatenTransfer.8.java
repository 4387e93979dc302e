package transfer;

import core.Animation;
import core.DoorlineKonfig;
import core.KonfigurationsDaten;
import core.Messages;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

/**
 * Upload/Download
 */
public class DatenTransfer 
{
  // Maximalanzahl der PIN-Ziffern im Download-Stream
  public static final int PIN_LIMIT_MAX = 12;
  private final String transferMessageErrorWriteTempGraphics = Messages.getString("DatTransTxt.8"); //$NON-NLS-1$
  private final String theoreticalStreamWriteError = Messages.getString("DatTransTxt.18"); //$NON-NLS-1$

  private final DoorlineKonfig konfig;
  private final Animation anim;
  // Daten fuer den Empfang von der Weiche bzw. zum senden zu derselben
  private final char[] dtmfChars = {   '1', '2', '3', '4', '5',
                                       '6', '7', '8', '9', '0',
                                       '*', '#'};
  private LittleEndianArrayOutputStream receiveStream;
  private String formatName; // Format fuer die Wiederherstellung der Bilddaten aus dem
                             // Stream
  private byte dataBuf[];
  private final TastenDaten receivedButtons[] =
    new TastenDaten[DoorlineKonfig.MAX_KLINGELTASTEN];
  private final String receivedSounds[] =
    new String[DoorlineKonfig.MAX_KLINGELTASTEN];
  private final boolean testProperty;
  
  /**
   * Meldung an den Benutzer, wird im Display-Thread ausgefuehrt
   */
  private class GUINotification implements Runnable
  {
    String message = ""; //$NON-NLS-1$
    int style = 1;
    
    public void run()
    {
      closeProgressShell();
      // Bit 0x20 is added to every caller's style before the box is shown.
      konfig.boxNotification( message, style | 0x20 );
    }
  }

  /**
   * Klasse fuer die Darstellung des aus der Box empfangenen Grafikstreams
   * als BufferedImage
   */
  private class LittleEndianArrayOutputStream extends ByteArrayOutputStream
  {
    LittleEndianArrayOutputStream( int size )
    {
      super( size );
    }
    
    // Methode zur Erzeugung des Short-Arrays fuer den
    // DataBufferUShort-Konstruktor in applyToGUI der Klasse
    // DownloadSending
    short[] toLEShortArray()
    {
      // Only the written part of buf (count bytes) is converted; the backing array may be larger
      // than that.
      int len = count / 2;
      final short[] ret = new short[len];
      for ( int i = 0; i < len; i++ ) {
        int bi = i * 2; // an dieser Stelle beginnt der Wert
        int ch1 = buf[ bi ] & 0xFF; // nicht signed, daher jeweils -> unsigned short
        int ch2 = buf[ bi + 1 ] & 0xFF;
        // Each 16-bit pixel is stored low byte first, so bytes 0x1F,0xF8 give 0xF81F. A trailing
        // odd byte (count odd) is dropped because len rounds down.
        ret[ i ] = (short)( ( ch2 << 8 ) | ch1 );
      }
      return ret;
    }
  }
  
  /**
   * Klasse mit ihrer run-Methode zum Senden der aktuell verwalteten 
   * oder vorgesehen zu verwaltenden Daten.
   */
  public class DownloadSending implements Runnable
  {
    private class ReturnHelper
    {
      boolean ok;
      ByteArrayOutputStream stream;
      BufferedImage bufImg;
      
      ReturnHelper( boolean ok, ByteArrayOutputStream stream, BufferedImage bufImg )
      {
        this.ok = ok;
        this.stream = stream;
        this.bufImg = bufImg;
      }
    }
    private KonfigurationsDaten lokalDat;
    private boolean alz;
    private LittleEndianArrayOutputStream backgrLEStream;
    private LittleEndianArrayOutputStream standbyLEStream;

    /**
     * @param alz setzt {@link DownloadSending#alz}
     */
    public DownloadSending( boolean alz )
    {
      super();
      this.alz = alz;
    }
    
    /**
     * Umrechnung von 16 Bit 565 Pixelformat unsigned short (= pixel) zu RGB
     * 
     * @param pixel als kombinierte aus dem Eingabestream ausgelesene Farbenbytes
     * @return ermittelte RGB-basierte Farbenwerte 
     */
    private RGB pixel565ToRGB( int pixel )
    {
      int red, green, blue;
      // The 5-6-5 fields are shifted into the top bits of each 8-bit channel, leaving the low bits
      // zero: 0xFFFF yields 248, 252, 248 and never 255.
      red = pixel >> 8 & 0xf8;
      green = pixel >> 3 & 0xfc;
      blue = pixel << 3 & 0xf8;
      return new RGB( red, green, blue );
    }
    
    /**
     * Umrechnung von den von {@link DataInputStream} ausgelesenen
     * Farbeingangsdaten zu einem fuer SWT verwertbaren {@link RGB}-Objekt
     * 
     * @param dis der eingabestream
     * @return die ermittelten RGB-Farben
     * @throws IOException bei Lesefehlern
     */
    private RGB componentsToRGB( DataInputStream dis ) throws IOException
    {
      int red;
      int green;
      int blue;
      // Components arrive as percentages 0..100 and are scaled to 0..255 with rounding: 50 becomes
      // 127.5+0.5, so 128. Values above 100 would exceed 255.
      float farbe = dis.readUnsignedByte() * 255.0f / 100.0f;
      blue = (int)( farbe + 0.5f ); // Reihenfolge: blau, rot, gruen
      farbe = dis.readUnsignedByte() * 255.0f / 100.0f;
      red = (int)( farbe + 0.5f );
      farbe = dis.readUnsignedByte() * 255.0f / 100.0f;
      green = (int)( farbe + 0.5f );
      return new RGB( red, green, blue );
    }
    
    /**
     * Rekonstruiert den String aus dem dtmfChars-Array bzw. wird er uninitialisiert
     * als leerer String zurueckgegeben
     * 
     * @param dis der Eingabestream mit den PIN-Ziffern
     * @return die erhaltenen Werte
     */
    private String getPIN( DataInputStream dis ) throws IOException
    {
      // The first byte is the PIN length. A length above PIN_LIMIT_MAX makes the skip amount
      // negative, so nothing is skipped and the stream position shifts.
      final int help = dis.readUnsignedByte();
      final byte[] buffer = new byte[ help ];
      dis.readFully( buffer );
      // Feld wird immer komplett übertragen
      dis.skip( PIN_LIMIT_MAX - help );
      final char[] chars = new char[ help ];
      for ( int i = 0; i < help; i++ ) {
        // Digits are coded 1..12 as indexes into dtmfChars shifted by one: 10 maps to '0', 11 to
        // '*', 12 to '#'. A 0 or a value above 12 throws ArrayIndexOutOfBoundsException.
        chars[ i ] = dtmfChars[ buffer[ i ] - 1 ];
      }
      return new String( chars );
    }
    
    /**
     * Einlesen der Phasedaten bei {@link DownloadSending#retrieveKonfDatFromDownload()}
     * 
     * @param dis die Empfangsdaten
     * @param phase das Phasendaten-Array
     * @throws IOException  bei uebertragungsfehlern
     */
    private void readPhasen( DataInputStream dis, KonfigurationsDaten.TuerAufTaste.Schaltphase[] phase ) 
         throws IOException 
    {
      // Each phase record is exactly six bytes, read in this order. The array must hold at least
      // PHASEN initialised entries.
      for ( int j = 0 ; j < KonfigurationsDaten.PHASEN ; j++ ) {
        phase[ j ].wochentageAnfang = dis.readUnsignedByte();
        phase[ j ].wochentageEnde = dis.readUnsignedByte();
        phase[ j ].anfang.stunde = dis.readUnsignedByte();
        phase[ j ].anfang.minute = dis.readUnsignedByte();
        phase[ j ].ende.stunde = dis.readUnsignedByte();
        phase[ j ].ende.minute = dis.readUnsignedByte();
      }
    }

    /**
     * Verarbeitung der empfangenen {@link #receiveStream}-Daten
     * 
     * @throws IOException Fehler waehrend des uebertragungsvorgangs
     */
    private void retrieveKonfDatFromDownload() throws IOException
    {
      int i, j, k, help, red, green, blue;
      String helpStr, klingelGrafik;
      Point abmessung;
      char[] chars;
      byte[] buffer;
      boolean klang, dlBenDefTaste;
      
      // One scratch stream is reused for every zero-terminated string and is reset before each, so
      // text from one field cannot carry into the next.
      try ( ByteArrayOutputStream baos = new ByteArrayOutputStream( 128 ); // temporärer Stream wg. reset/toString
            DataInputStream dis = new DataInputStream( new ByteArrayInputStream( 
                receiveStream.toByteArray() ) ) ) 
      {
        // The fields below are read in fixed wire order; inserting, removing or reordering any
        // read misaligns everything after it.
        lokalDat = new KonfigurationsDaten( konfig );
      
        lokalDat.lcID = dis.readInt();
        lokalDat.gespraechsdauer = dis.readInt();
        // The box sends these durations in milliseconds and they are stored in seconds with
        // integer division, so 2500 ms becomes 2.
        lokalDat.aktivierungsdauer = dis.readInt() / 1000;
        // uint32_t, in ms
        lokalDat.tueroeffnerzeit = dis.readInt() / 1000;
    //    KlingelUndLicht
        lokalDat.switchBoxTyp = dis.readInt();
        lokalDat.oldSwitchBoxPIN = getPIN( dis );
        lokalDat.newSwitchBoxPIN = getPIN( dis );
        lokalDat.ioModulTyp = dis.readInt();
        lokalDat.oldIOBoxPIN = getPIN( dis );
        lokalDat.newIOBoxPIN = getPIN( dis );
        lokalDat.lcd.helligkeit = dis.readUnsignedByte() / 100.0f;
        // The flag on the wire means images are used, so it is inverted here.
        lokalDat.lcd.farbenOderBilder = !dis.readBoolean();
        lokalDat.lcd.hintergrundfarbe1 = pixel565ToRGB( dis.readUnsignedShort() );
        while ( ( help = dis.readUnsignedByte() ) != 0 ) {
          baos.write( help );
        }
        // The background image name is kept only when images are selected, but its bytes are
        // always consumed.
        if ( baos.size() != 0 && !lokalDat.lcd.farbenOderBilder ) {
          lokalDat.lcd.grafikName = baos.toString();
        }
        // Wert wird nicht ausgewertet
        help = dis.readUnsignedByte();
        lokalDat.welle.farbe = componentsToRGB( dis );
        lokalDat.welle.hellWechselnd = dis.readUnsignedByte() / 100.0f;
    //    Rahmen
        help = dis.readUnsignedByte() - 1; // Wert 0 = uninit
        for ( KonfigurationsDaten.FrameRadioSelect frame : KonfigurationsDaten.FrameRadioSelect.values() ) {
          if ( help == frame.ordinal() ) {
            lokalDat.rahmen.frameSel = frame;
            break;
          }
        }
        lokalDat.rahmen.farbe = componentsToRGB( dis );
        lokalDat.rahmen.hellWechselnd = dis.readUnsignedByte() / 100.0f;
        red = dis.readUnsignedByte();
        green = dis.readUnsignedByte();
        blue = dis.readUnsignedByte();
        lokalDat.rahmen.hausFarbe = new RGB ( red, green, blue );
    //    Codeschloss
        lokalDat.codeschloss = dis.readBoolean();
        lokalDat.codeschlossPin = getPIN( dis );
        lokalDat.ledSpeed = dis.readUnsignedByte();
        lokalDat.lichtsensor = dis.readBoolean();
        lokalDat.rufdauer = dis.readUnsignedByte();
        // Only the value 10 turns the door opener function off; every other byte enables it.
        lokalDat.tueroeffnerfunktion = ( dis.readUnsignedByte() != 10 );
    //    Kontakfunktionen
        for ( int i1 = 0; i1 < lokalDat.kontakt.funktion.length; i1++ ) {
          help = dis.readUnsignedByte();
          // The upper nibble selects the contact function and the lower nibble holds either the
          // button number or a flag bit. An unknown upper nibble leaves the previous entries
          // untouched, but the phase data is still read so alignment holds.
          if ( ( help & 0xF0 ) == DoorlineKonfig.SchaltKont.KLINGEL ) {
            lokalDat.kontakt.funktion[ i1 ] = DoorlineKonfig.SchaltKont.KLINGEL;
            lokalDat.kontakt.taste[ i1 ] = help & 0xF;
            lokalDat.kontakt.tuer[ i1 ] = false;
            lokalDat.kontakt.hell[ i1 ] = false;
          } else if ( ( help & 0xF0 ) == DoorlineKonfig.SchaltKont.BEWEGUNG ) {
            lokalDat.kontakt.funktion[ i1 ] = DoorlineKonfig.SchaltKont.BEWEGUNG;
            lokalDat.kontakt.taste[ i1 ] = 0;
            lokalDat.kontakt.tuer[ i1 ] = false;
            lokalDat.kontakt.hell[ i1 ] = ( help & 0x1 ) != 0;
          } else if ( ( help & 0xF0 ) == DoorlineKonfig.SchaltKont.NACHWAHL ) {
            lokalDat.kontakt.funktion[ i1 ] = DoorlineKonfig.SchaltKont.NACHWAHL;
            lokalDat.kontakt.taste[ i1 ] = 0;
            lokalDat.kontakt.hell[ i1 ] = false;
            lokalDat.kontakt.tuer[ i1 ] = ( help & 0x1 ) != 0;
          } else {
            if ( ( help & 0xF0 ) == DoorlineKonfig.SchaltKont.ZEIT ) {
              lokalDat.kontakt.funktion[ i1 ] = DoorlineKonfig.SchaltKont.ZEIT;
              lokalDat.kontakt.taste[ i1 ] = 0;
              lokalDat.kontakt.tuer[ i1 ] = false;
              lokalDat.kontakt.hell[ i1 ] = false;
            }
          }
          readPhasen( dis, lokalDat.kontakt.phase[ i1 ] );
        }
        lokalDat.tastenanzahl = dis.readUnsignedByte();
        lokalDat.verticalAlign = dis.readUnsignedByte();
        help = dis.readUnsignedByte();
        for ( KonfigurationsDaten.BetriebRadioSelect modus : KonfigurationsDaten.BetriebRadioSelect.values() ) {
          if ( help == modus.ordinal() ) {
            lokalDat.betrieb.modus = modus;
            break;
          }
        }
        baos.reset();
        while ( ( help = dis.readUnsignedByte() ) != 0 ) {
          baos.write( help );
        }
        if ( baos.size() != 0 ) {
          lokalDat.betrieb.grafikName = baos.toString();
        }
      //  Zeiteinstellungen
        lokalDat.betrieb.inaktiv.stunde = dis.readUnsignedByte();
        lokalDat.betrieb.inaktiv.minute = dis.readUnsignedByte();
        lokalDat.betrieb.zugang.stunde = dis.readUnsignedByte();
        lokalDat.betrieb.zugang.minute = dis.readUnsignedByte();
        lokalDat.betrieb.standby.stunde = dis.readUnsignedByte();
        lokalDat.betrieb.standby.minute = dis.readUnsignedByte();
    //  Klingeltasten
        for ( i = 0; i < DoorlineKonfig.MAX_KLINGELTASTEN; i++ ) {
          // Four leading bytes of each button record are not used.
          dis.skip( 4 );
          int w = dis.readUnsignedShort();
          int h = dis.readUnsignedShort();
        //  Erkennung der optionalen Logotaste
          if ( i == 0 ) {
            // A height of 272 on the first button marks the optional logo button, and from then on
            // button 0's sound and image go to the logo.
            if ( h == 272 ) {
              lokalDat.logotaste.aktiv = true;
            }
          }
          dis.skip( 1 );
          dlBenDefTaste = dis.readBoolean();
          // For buttons not user-defined, the received size is replaced by the animation's default
          // size for the current button count; buttons beyond tastenanzahl get size 0.
          // tastenanzahl must be at least 1 here, otherwise the table index is -1.
          if ( !dlBenDefTaste ) {
            if ( i < lokalDat.tastenanzahl ) {
          	  w = (int)( anim.klingelWidth * anim.scaleFactorX );
          	  h = (int)( anim.klingelHeightTable[ lokalDat.tastenanzahl - 1 ] * anim.scaleFactorY );
            } else {
              w = h = 0;
            }
          }
          abmessung = new Point( w, h );
          klang = dis.readBoolean();
          if ( i == 0 && lokalDat.logotaste.aktiv ) {
            lokalDat.logotaste.klang = klang;
          } else {
            lokalDat.klingel[ i ].klang = klang;
          }
          lokalDat.klingel[ i ].hintergrundfarbe1
            = pixel565ToRGB( dis.readUnsignedShort() );
          lokalDat.klingel[ i ].vordergrundfarbe1
            = pixel565ToRGB( dis.readUnsignedShort() );
          baos.reset();
          while ( ( help = dis.readUnsignedByte() ) != 0 ) {
            baos.write( help );
          }
          if ( baos.size() != 0 ) {
            // The label text is only taken for user-defined buttons but is always consumed from
            // the stream.
            if ( dlBenDefTaste ) {
              lokalDat.klingel[ i ].schrift = baos.toString();
            }
          }
          baos.reset();
          while ( ( help = dis.readUnsignedByte() ) != 0 ) {
            baos.write( help );
          }
          // Grafikname der Taste bzw. des optionalen Logos
          if ( baos.size() != 0 && dlBenDefTaste ) {
            helpStr = baos.toString();
            klingelGrafik = helpStr;
            if ( !( i == 0 && lokalDat.logotaste.aktiv ) ) {
              lokalDat.klingel[ i ].farbenOderBilder = false;
              j = 0;
              // suche Index auf vorhandene Bilder
              for ( String filename : anim.klGrafik.getFiles() ) {
                if ( filename.equals( helpStr ) ) {
                  lokalDat.klingel[ i ].grafikIndex = j;
                  break;
                }
                j++;
              }
            } else {
              lokalDat.logotaste.grafikName = helpStr;
            }
          } else { // Taste ohne Grafik
            lokalDat.klingel[ i ].farbenOderBilder = true;
            klingelGrafik = ""; //$NON-NLS-1$
          }
          baos.reset();
          while ( ( help = dis.readUnsignedByte() ) != 0 ) {
            baos.write( help );
          }
          if ( baos.size() != 0 && klang ) {
            helpStr = baos.toString();
            j = 0;
            // suche Index auf verfügbare Sounds
            for ( String filename : anim.klGrafik.getSoundFiles() ) {
              // Sound names are matched ignoring case, unlike image names.
              if ( filename.equalsIgnoreCase( helpStr ) ) {
                if ( i == 0 && lokalDat.logotaste.aktiv ) {
                  lokalDat.logotaste.klangIndex = j;
                } else {
                  lokalDat.klingel[ i ].klangIndex = j;
                }
                break;
              }
              j++;
            }
          } else {
            helpStr = ""; //$NON-NLS-1$
          }
        //  Name der Klingeltaste
          baos.reset();
          while ( ( help = dis.readUnsignedByte() ) != 0 ) {
            baos.write( help );
          }
          // Button names are decoded as ISO-8859-1, while other strings use the platform default
          // charset.
          lokalDat.klingel[ i ].name = baos.toString( "ISO-8859-1" ); //$NON-NLS-1$
          receivedButtons[ i ] = new TastenDaten( dlBenDefTaste,
              abmessung, lokalDat.klingel[ i ], klingelGrafik, lokalDat );
          receivedSounds[ i ] = helpStr;
          for ( j = 0; j < DoorlineKonfig.MAX_RUFNUMMERN_PRO_TASTE; j++ ) {
            baos.reset();
            // Phone numbers end with the digit value 0xF instead of 0. The field has a fixed
            // length of MAX_RUFNUMMER_LAENGE, so the rest after the digits and terminator is
            // skipped; the terminator byte itself is not counted in baos.size().
            while ( ( help = dis.readUnsignedByte() ) != 0xF ) {
              baos.write( help );
            }
            dis.skip( DoorlineKonfig.MAX_RUFNUMMER_LAENGE - baos.size() );
            // nun wird die Nummer gemacht
            buffer = baos.toByteArray();
            chars = new char[ buffer.length ];
            for ( k = 0; k < buffer.length; k++ ) {
              chars[ k ] = dtmfChars[ buffer[ k ] - 1 ];
            }
            lokalDat.klingel[ i ].nummer[ j ] = new String( chars );
          }
          // The subscriber index is sent zero based and stored one based.
          lokalDat.klingel[ i ].switchBoxTln = dis.readUnsignedByte() + 1;
          lokalDat.klingel[ i ].pin = getPIN( dis );
          lokalDat.klingel[ i ].weiter =  dis.readUnsignedByte();
             lokalDat.klingel[ i ].tuerAuf.modus =  dis.readUnsignedByte();
          readPhasen( dis, lokalDat.klingel[ i ].tuerAuf.phase );
        }
      }
    }

    /**
     * Returns ok=false on any failure. For a write failure the outgoing stream is set to null so a
     * damaged image stream is not reused.
     */
    private ReturnHelper applyToGUI( LittleEndianArrayOutputStream leStream, boolean condition, String name, ByteArrayOutputStream outStream ) {
      final GUINotification guiNotify = new GUINotification();
      String message = transferMessageErrorWriteTempGraphics;
      BufferedImage bi = null;
      boolean ok = false;
      try {
        // nur bei nicht erfuellter Bedingung und vorhandenem Namen
        if ( !condition && name != null ) { 
          // Erzeugung nur, wenn noch kein Bildstream vorliegt
          if ( outStream == null ) {
            // Erzeugung der BufferedImage-Variablen aus dem als Short-Wert behandelten Eingangsstream 
            final int[] rgbMask565 = { 0xf800, 0x07e0, 0x001f };
            final DirectColorModel model565 = new DirectColorModel( 16, 
                rgbMask565[ 0 ], rgbMask565[ 1 ], rgbMask565[ 2 ] );
            final short imgBuf[] = leStream.toLEShortArray();        
            final DataBufferUShort dataBuf = new DataBufferUShort( imgBuf, imgBuf.length );
            // als Testhilfe Darstellung nur eines Teilbilds
            final int height = !testProperty ? 272 : 20;
            final WritableRaster raster = Raster.createPackedRaster( dataBuf,
                480, height,
                480, rgbMask565, null );
            bi = new BufferedImage( model565, raster, false, null );
            // Aus dem BufferedImage wird nun ein Bildstream im Format formatName erzeugt
            outStream = new ByteArrayOutputStream( 163840 );
            if ( !ImageIO.write( bi, formatName, outStream ) ) {
              throw new IOException( theoreticalStreamWriteError );
            }
          } else {
            // Switching the message lets the catch block tell a read failure of an existing stream
            // from a write failure.
            message = Messages.getString("DatTransTxt.54"); //$NON-NLS-1$
            final byte[] buf = outStream.toByteArray();
            bi = ImageIO.read( new ByteArrayInputStream( buf ) );
          }
        }
        ok = true;
      } catch ( IOException | RuntimeException ioe ) {
        guiNotify.message = exceptNotification( ioe, message );
        if ( ioe instanceof RuntimeException ) {
          ioe.printStackTrace();
        } else {
          // Reference comparison is intended here: it checks whether message is still the
          // write-error string object set above.
          if ( message == transferMessageErrorWriteTempGraphics ) {
            // der erzeugte Bildstream ist unbrauchbar
            outStream = null;
          }
        }
        // The notification runs synchronously in the display thread, so this call waits until the
        // progress shell is closed and the message is shown.
        konfig.display.syncExec( guiNotify );
      }
      return new ReturnHelper( ok, outStream, bi );
    }
  }
}
