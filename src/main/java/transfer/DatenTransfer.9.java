package transfer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

public class DatenTransfer 
{
	/**
	 * Sending and receiving steps of a download; TX_ names the outgoing steps and RX_ the incoming
	 * ones, while IDLE and END bound the sequence.
	 */
	private enum DownloadStates
	{
		IDLE, 
		TX_KENNUNG, 
		TX_VERSION, 
		TX_PIN, 
		TX_ALZ_CMD,
		TX_KONF_CMD, 
		TX_BACKGR_PREP, 
		TX_BACKGR_CMD, 
		TX_STANDBY_PREP, 
		TX_STANDBY_CMD, 
		TX_COMPLETE,
		END,
		RX_ACK, 
		RX_VERSION,
		RX_PIN, 
		RX_ALZ, 
		RX_DATA
	};
	 
	public class DownloadSending implements Runnable
	{
		private class ReturnHelper
		{
			boolean ok;
			ByteArrayOutputStream stream;
			BufferedImage bufImg;
			
			/**
			 * Groups a success flag with an optional stream and image so a single call can return
			 * all three.
			 */
			ReturnHelper(boolean ok, ByteArrayOutputStream stream, BufferedImage bufImg)
			{
				this.ok = ok;
				this.stream = stream;
				this.bufImg = bufImg;
			}
		}

		
	}

}
