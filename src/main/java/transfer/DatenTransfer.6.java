package transfer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DatenTransfer {

	private enum UploadStates {
		IDLE, TX_KENNUNG, TX_VERSION, TX_PIN, TX_DATE, TX_KONF_PREP, TX_KONF_DATA, TX_BUTTON_PREP, TX_BUTTON_DATA, TX_SOUND_PREP, TX_SOUND_DATA, TX_BACKGR_PREP, TX_BACKGR_DATA, TX_STANDBY_PREP, TX_STANDBY_DATA, TX_FIRMW_PREP, TX_FIRMW_DATA, TX_COMPLETE, END, RX_ACK, RX_VERSION, RX_PIN
	}


	public class UploadSending implements Runnable {

		private class LittleEndianDataOutputStream extends DataOutputStream {
			LittleEndianDataOutputStream(OutputStream out) {
				super(out);
			}

			/**
			 * Writes only the low 16 bits, low byte first, so 0x1234 goes out as 0x34 then 0x12.
			 */
			void writeLEShort(int value) throws IOException {
				write(value & 0xFF);
				write((value >> 8) & 0xFF);
			}

		}
	}



	private class LittleEndianArrayOutputStream extends ByteArrayOutputStream {
		LittleEndianArrayOutputStream(int size) {
			super(size);
		}

		short[] toLEShortArray() {
			// A trailing odd byte is dropped, since only whole byte pairs are converted.
			int len = (count / 2);
			short[] ret = new short[len];

			for (int i = 0; i < len; i++) {
				int bi = i * 2;
				int ch1 = buf[bi] & 0xFF;
				int ch2 = buf[bi + 1] & 0xFF;
				// Low byte comes first: bytes 0x34, 0x12 give 0x1234. The cast to short wraps
				// values above 0x7FFF to negatives.
				ret[i] = (short) ((ch2 << 8) | ch1);
			}

			return ret;
		}
	}
}
