package transfer;
import core.DoorlineKonfig;
import core.KonfigurationsDaten;
import core.Messages;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.zip.CRC32;

public class DatenTransfer 
{
	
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
	}

	private final String transferMessageErrorEstablish = Messages.getString("DatTransTxt.3");
	
	private final String transferMessageErrorTrans = Messages.getString("DatTransTxt.4");
	
	private final String transferMessageErrorOptionsFile = Messages.getString("DatTransTxt.5");
    	
	private final String transferMessageErrorClose = Messages.getString("DatTransTxt.6");
	
	
	private final String receiveMessageErrorTimeout = Messages.getString("DatTransTxt.9");
	
	private final String receiveMessageErrorAnswer = Messages.getString("DatTransTxt.10");

	private final String receiveMessageErrorPin = Messages.getString("DatTransTxt.11");
		
	private final String receiveMessageErrorALZPin = Messages.getString("DatTransTxt.13");	

	private final String receiveMessageErrorConfVers = Messages.getString("DatTransTxt.14");
	
	private final String receiveMessageErrorActualizePC = Messages.getString("DatTransTxt.15");
	
	private final String receiveMessageErrorActualizeDoorline = Messages.getString("DatTransTxt.16");
	
	private final String receiveMessageErrorGeraeteTyp = Messages.getString("DatTransTxt.17");
	
	
	public Thread sendThread;
	private final DoorlineKonfig konfig;
	private KonfigurationsDaten konfDat;

	private final SerialPortProfileClient sppClient;
	private final Object txLock;
	private UploadStates uploadState;
	private UploadStates lastUpState;
	private int  blockAnzahl;
	private int  blockZhl;
	private int  blockMerk;
	
	private int  blockLen;
	private int  bufIndex;
	
	private int  repeatLimit;
	private int  tastenZhl;

	private int rxTimeout;
	
	public int internerTyp;
	private byte answerOnComplete;
	public boolean transmitDate;
	private boolean pinConfirmed;
	private boolean delayForProgressBar;
	
	public String firmwareVersion;
	public String preliminaryVersion;
	
	private String receiveErrorMessage;
	
	private long  timeStamp;
	
	
	private final String[]  receivedSounds = new String[DoorlineKonfig.MAX_KLINGELTASTEN];
	private final String[]  soundsToSend = new String[DoorlineKonfig.MAX_KLINGELTASTEN];
	
	private boolean[] equalsResult;


	private class GUINotification implements Runnable
    {
    	String message = "";
    	int style = 1;

    	@Override
    	public void run()
    	{
        	closeProgressShell();
        	konfig.boxNotification(message, style | 0x20);
    	}
    }
	
    
	private class UploadReceiving implements Runnable 
	{
		private boolean fwUpdate;
		
		// Bestimmt nach einem fertig gesendeten Datenblock den nächsten Sendezustand
		private void wieGehtsWeiter(UploadStates rxZustand)
		{
			// Configuration and button blocks are followed by the next button that differs. Sound
			// blocks continue with the next sound.
			if (rxZustand != UploadStates.TX_SOUND_DATA)
			{
				if (rxZustand == UploadStates.TX_BUTTON_DATA)
					tastenZhl += 1;
				
				// Skips buttons whose data already matches, as marked in equalsResult.
				while (tastenZhl < konfDat.tastenanzahl &&
						equalsResult[tastenZhl] == true)
						tastenZhl += 1;
				
				if (tastenZhl < konfDat.tastenanzahl)
					uploadState = UploadStates.TX_BUTTON_PREP;
				
				else
				{
					// Once all buttons are done, the sound search restarts at button 0.
					tastenZhl = 0;
					
					while (tastenZhl < konfDat.tastenanzahl)
					{
						// Button 0 uses the logo key when the logo key is active.
						boolean empty01 = tastenZhl==0 && konfDat.logotaste.aktiv ?
									konfDat.logotaste.klang :
									konfDat.klingel[tastenZhl].klang;
						 				
						// A sound is sent only if the key has a sound and it differs from the one
						// received from the device.
						if (empty01 == true && soundsToSend[tastenZhl].equals(receivedSounds[tastenZhl])==false) 
							break;
								
						tastenZhl += 1;
					}
					uploadState = tastenZhl < konfDat.tastenanzahl ? UploadStates.TX_SOUND_PREP : UploadStates.TX_BACKGR_PREP;
				}			
			}
			else if (rxZustand == UploadStates.TX_SOUND_DATA)
			{
				// Continues after the sound that was just sent. When none is left, the background
				// follows.
				tastenZhl += 1;
				
				while (tastenZhl < konfDat.tastenanzahl)
				{
					boolean empty02 = tastenZhl==0 && konfDat.logotaste.aktiv ?
							konfDat.logotaste.klang :
							konfDat.klingel[tastenZhl].klang;
					
				 				
					if (empty02 == true && soundsToSend[tastenZhl].equals(receivedSounds[tastenZhl])==false) 
						break;
				
					tastenZhl += 1;
				}
				uploadState = tastenZhl < konfDat.tastenanzahl ? UploadStates.TX_SOUND_PREP : UploadStates.TX_BACKGR_PREP;
			}
		}
		

		/**
		 * Each upload starts without the extra progress-bar delay.
		 */
		private UploadReceiving(boolean fwUpdate)  
		{
			this.fwUpdate = fwUpdate;
			delayForProgressBar = false;
		}
		

		@Override
		public void run() 
        {
			GUINotification guiNotify = new GUINotification();
			String exceptionMessage = transferMessageErrorEstablish;
			DataInputStream dis = null;
			
			// rxZhl zählt die 200-ms-Takte ohne Empfang, rxBlock ist die empfangene Blocknummer
			int rxZhl=0, rxPos=0, repZhl=0, rxTyp=0;
			int  rxBlock=0, rxLen=0;
			boolean readCompleted=false;
					
			// Holds one frame of up to 4096 data bytes plus the 5-byte header and the 4-byte
			// CRC32.
			byte[] buf = new byte[4096+9];
			
			try 
			{
				try (InputStream inStream = sppClient.streamConnection.openInputStream();
						final BufferedInputStream bis = new BufferedInputStream(inStream))
				{

					// Every upload begins with the identification, waiting up to 50 cycles for an
					// answer.
					uploadState = UploadStates.TX_KENNUNG;
					rxTimeout=50;

					while (uploadState != UploadStates.END)
					{
						exceptionMessage = transferMessageErrorTrans;
						Thread.sleep(200);
						rxZhl += 1;

						int available = bis.available();
						if (available > 0)  
						{
							rxZhl = 0;
							// Reads no more than the space left after rxPos, so a frame that
							// arrives in several pieces never runs past the buffer.
							int rxLen2 = Math.min(buf.length-rxPos, available);
							available = bis.read(buf, rxPos, rxLen2);

							switch (uploadState) 
							{
								case RX_VERSION:
								case RX_PIN:
									rxPos += available;                                      

									// Kopf: Typ (1 Byte), Blocknummer (2), Datenlänge (2); danach Daten und CRC32 (4)
									if (rxPos >= 5) 
									{
										if (readCompleted == false)
										{
											readCompleted = true;
											dis = new DataInputStream( new ByteArrayInputStream(buf) );
											rxTyp = dis.readUnsignedByte();
											rxBlock = dis.readUnsignedShort();
											rxLen = dis.readUnsignedShort();
										}

										// The frame is complete only when exactly header, data and
										// CRC have arrived. For example, rxLen 10 needs rxPos 19.
										if (rxPos == 5 + rxLen + 4) 
										{
											CRC32 crc32 = new CRC32();
											// The checksum covers header and data, but not the
											// trailing four CRC bytes.
											crc32.update(buf, 0,  rxPos-4);
											// The mark sits right after the header, so reset()
											// goes back to the start of the data.
											dis.mark(-1);
											dis.skip(rxLen);
											
											try 
											{
												pruefe: {
													// The frame is accepted only if its block number is
													// the expected one and the CRC matches. Anything
													// else counts as a repeat.
													if (blockZhl == rxBlock && dis.readInt() == (int) crc32.getValue()) 
													{
														if (uploadState == UploadStates.RX_VERSION && rxTyp == 49)
														{													
															repZhl = 0;
															blockMerk = -1;
															blockZhl = 0;
															
															byte[] feld = new byte[rxLen];
															
															dis.reset();
															dis.read(feld);
															// obere 32 Bit: Konfigurationsversion, untere 32 Bit: interner Gerätetyp
															long verTyp = splitRxVersionString(feld);
															// For example, the value 0x0000000F00000002 gives
															// configuration version 15 and internal type 2.
															int configVersion = (int) (verTyp >> 32);
															internerTyp = (int) (verTyp & 0xFFFFFFFFL);

															// Only configuration version 15 is accepted.
															// Internal type 2 is also accepted when the device
															// type is set to TYP_DL_EXKLUSIV.
															if (configVersion == 15 && (internerTyp == konfig.einst.geraeteTyp.ordinal()
																	|| internerTyp == 2 && konfig.einst.geraeteTyp == DoorlineKonfig.GeraeteTypen.TYP_DL_EXKLUSIV))
																	uploadState = UploadStates.TX_PIN;	

															else
															{	
																// On a mismatch the upload still goes through
																// TX_COMPLETE. The stored message is thrown only
																// after that last exchange.
																pinConfirmed = false;
																uploadState = UploadStates.TX_COMPLETE;
																
																if (configVersion > 15)
																	receiveErrorMessage = receiveMessageErrorConfVers + receiveMessageErrorActualizePC;
																else if (configVersion < 15)
																	receiveErrorMessage = receiveMessageErrorConfVers + receiveMessageErrorActualizeDoorline;
																else
																	receiveErrorMessage = receiveMessageErrorGeraeteTyp;
															}
															break pruefe;
														}
														else if (uploadState == UploadStates.RX_PIN && rxTyp == 50) 
														{
															dis.reset();
															int prefix = dis.readUnsignedByte();

															// 6 confirms the PIN, 21 means a wrong PIN, and 22
															// selects the other PIN message. Any other first
															// byte is treated as a bad frame.
															if (prefix == 6 || prefix == 21 || prefix == 22) 
															{

																repZhl = 0;
																blockMerk = -1;
																blockZhl = 0;
																if (prefix == 6)
																{ 
																	// The options file is written only when the
																	// connected address differs from the stored one.
																	if (sppClient.actualMacAdr != konfig.einst.btMacAdr) 
																	{
																		konfig.einst.btMacAdr = sppClient.actualMacAdr;
																		Path optionsPath = new File( new File( System.getProperty("user.home"), "DoorlinePro-Daten"), "options.dat" ).toPath();
																		exceptionMessage = transferMessageErrorOptionsFile;
																		konfig.writeOptionsFile(optionsPath);
																	}
																pinConfirmed = true;

																// The date block is sent first only when
																// transmitDate is set. A firmware update goes
																// straight to the firmware blocks.
																if (fwUpdate == false)
																	uploadState = !transmitDate ? UploadStates.TX_KONF_PREP : UploadStates.TX_DATE;    
																else 
																	uploadState = UploadStates.TX_FIRMW_PREP;

																} 
																else 
																{
																	pinConfirmed = false;
																	uploadState = UploadStates.TX_COMPLETE;
																	receiveErrorMessage = prefix == 21 ? receiveMessageErrorPin : receiveMessageErrorALZPin;
																}
																break pruefe;
															}
														}
													}
													
													// fehlerhafter oder unerwarteter Block: erneut anfordern
													repZhl += 1;
													
													if (repZhl >= repeatLimit) 
														throw new MyBluetoothException(receiveMessageErrorAnswer);
													
													// Going back to the last send state makes the sender
													// repeat its request. After repeatLimit failures the
													// upload aborts.
													uploadState = lastUpState;
												}
											} 
											finally 
											{
												// This runs on success, repeat or exception alike.
												// It clears the frame state and wakes the waiting
												// sender, so it never stays blocked.
												dis.close();
												dis = null;
												rxPos = 0;
												readCompleted = false;
												synchronized (txLock)
												{
													txLock.notify();
												}
											}
										}   
									}   	
									break;
								
								case RX_ACK:
									long rxTst;
						            rxTst = new Date().getTime();


						            System.out.printf("%02x Block %d - %d ms\n", buf[0], blockZhl, rxTst - timeStamp);
						            timeStamp = rxTst;   
									
									// Only a single byte counts as an answer. 6 always does, but
									// 21 is accepted only in reply to TX_COMPLETE.
									if ( available == 1 && (buf[0] == 6 || (buf[0] == 21 && (lastUpState == UploadStates.TX_COMPLETE)) ) )
									{
										repZhl = 0;
										blockZhl += 1;
										
										konfig.display.syncExec(actualizeProgress);
										
										if (blockZhl < blockAnzahl) 
										{
											// Moves to the next block of the same data. bufIndex
											// grows by blockLen per acknowledged block.
											bufIndex += blockLen;
											uploadState = lastUpState;      
										}   
										else 
										{
											if (delayForProgressBar == true)
											{
												delayForProgressBar = false;
												
												// The pause keeps the full progress bar visible
												// before the next phase. It is skipped after the
												// final exchange.
												if (lastUpState != UploadStates.TX_COMPLETE)
													Thread.sleep(500);							
											}

											// The block counters are reset, so each data phase
											// starts at block 0.
											blockMerk = -1;
											blockZhl = 0;
											bufIndex = 0;
											
											switch (lastUpState)
											{
											case TX_KENNUNG:
												// The limit is set to 3 only after the
												// identification has been acknowledged.
												repeatLimit = 3;
												uploadState =  !fwUpdate ? UploadStates.TX_VERSION : UploadStates.TX_PIN;
												break;
											case TX_DATE:
												uploadState = UploadStates.TX_KONF_PREP;
												break;
											case TX_KONF_DATA:
											case TX_BUTTON_DATA:
											case TX_SOUND_DATA:
												wieGehtsWeiter(lastUpState);
												break;
											case TX_BACKGR_DATA:
												uploadState = UploadStates.TX_STANDBY_PREP;
												break;										
											case TX_STANDBY_DATA:
											case TX_FIRMW_DATA:
												uploadState = UploadStates.TX_COMPLETE;
												break; 
											case TX_COMPLETE:
												// A rejected version or PIN surfaces here, after the
												// device has acknowledged the completion.
												if (pinConfirmed != true) 
													throw new MyBluetoothException(receiveErrorMessage);
												answerOnComplete = buf[0];
												if (fwUpdate == true)
													firmwareVersion = preliminaryVersion;
												uploadState = UploadStates.END;
												break;
											default:
												break;
											}   
										}   
									}   
											
									else 
									{       
										// An unexpected answer is printed as text and then handled
										// like a failed block.
										String lastMessage = new String(buf, 0, available);
										System.out.println(lastMessage);
										
										repZhl += 1;
										
										if (repZhl >= repeatLimit) 
											throw new MyBluetoothException(receiveMessageErrorAnswer);
										
										uploadState = lastUpState;
									}

									synchronized (txLock) 
									{
										txLock.notify();
									}

									break;

								default:
									break;
							}   			
						}
						else if (rxZhl == rxTimeout)
						{
							if (dis != null)
								dis.close(); 
							
							repZhl += 1;
							
							if (repZhl >= repeatLimit)
								throw new MyBluetoothException(receiveMessageErrorTimeout);   
							
							rxZhl = 0;
							rxPos = 0;
							readCompleted = false;
							// A partial frame is dropped and the last send state is repeated.
							uploadState = lastUpState;
							synchronized (txLock)
							{
								txLock.notify();
							}
						}
					}
					exceptionMessage = transferMessageErrorClose;
				}            
			}
			catch (IOException | InterruptedException | MyBluetoothException | RuntimeException e)
			{
				if (e instanceof MyBluetoothException)
					guiNotify.message = exceptionMessage + e.getMessage();

				else 
				{
					if (e instanceof RuntimeException)
						e.printStackTrace();
					guiNotify.message = exceptNotification(e, exceptionMessage);
				}
			   	konfig.display.syncExec(guiNotify);
				
				// The sender thread is stopped unless the upload ended normally.
				if (uploadState != UploadStates.END) 
					sendThread.interrupt();
			}
		}
	}
}
