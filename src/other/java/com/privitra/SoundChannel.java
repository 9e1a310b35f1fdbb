/*
 * Handles the rdpsnd audio channel by decoding each server PDU, leaving playback, volume, close
 * and format filtering to a subclass through four abstract methods. The formats PDU filters the
 * server's list through isFormatSupported, stores the kept formats and echoes them back, so later
 * wave PDUs index into that stored array. Wave data arrives either in one PDU or as a WaveInfo PDU
 * followed by a raw data PDU. In the second case, waitingForWave and the timing fields carry state
 * between the two process calls.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class SoundChannel extends AbstractChannel {
   // set after a WaveInfo PDU: the next PDU carries the rest of the wave data
   private boolean waitingForWave = false;
   /**
    * Formats kept from the last formats PDU, in the order echoed to the server; wave PDUs index
    * this array with formatIndex.
    */
   private AudioFormat[] formats;
   /**
    * Body size from the last PDU header; after WaveInfo it yields the data length as bodySize - 8.
    */
   private int bodySize;
   private int blockNo;
   private int timeStamp;
   private long receivedTime;
   private int formatIndex = -1;
   /**
    * The four data bytes carried by WaveInfo, restored into the following data PDU.
    */
   private byte[] waveHead = new byte[4];
   private int serverVersion;

   @Override
   public int getFlags() {
      return -1073741824;
   }

   @Override
   public String getName() {
      return "rdpsnd";
   }

   @Override
   public void process(DataView view) throws IOException, InterruptedException, CryptoException {
      // The data PDU has no header of its own. Its first four bytes are overwritten with waveHead,
      // and playback covers bodySize - 8 bytes from there, so a WaveInfo body size of 1032 plays
      // 1024 bytes.
      if(this.waitingForWave) {
         // the first four bytes of this PDU are replaced by the bytes sent in WaveInfo
         view.copyFromByteArray(this.waveHead, 0, view.getPosition(), 4);
         this.waitingForWave = false;
         int waveLength = this.bodySize - 8;
         this.playWave(this.formats[this.formatIndex], new WavePacketInfo(this.blockNo, this.timeStamp, this.receivedTime), view.getData(), view.getPosition(), waveLength);
      } else {
         // Every other PDU starts with a type byte, one skipped byte and a 16-bit body size.
         int type = view.getByte();
         view.skipPosition(1);
         this.bodySize = view.getLittleEndian16();
         switch(type) {
         case 1 :
            this.onClose();
            break;
         case 2 :
            // WaveInfo: stores the timestamp, arrival time, format index, block number and the
            // four data bytes it carries. It then waits for the data PDU instead of playing.
            this.timeStamp = view.getLittleEndian16();
            this.receivedTime = System.currentTimeMillis();
            this.formatIndex = view.getLittleEndian16();
            this.blockNo = view.getByte();
            view.skipPosition(3);
            view.getBytes(this.waveHead);
            this.waitingForWave = true;
            break;
         case 3 :
            // Both volumes are masked to 0..65535. This case then falls through to the break it
            // shares with type 4 and unknown types.
            this.setVolume(view.getLittleEndian16() & 0xffff, view.getLittleEndian16() & 0xffff);
         case 4 :
         default :
            break;
         case 6 :
            // Training: answered with an 8-byte reply (1+1+2+2+2) echoing the same timestamp and
            // pack size.
            int trainingTimeStamp = view.getLittleEndian16();
            int packSize = view.getLittleEndian16();
            DataView trainingResponse = new DataView(8);
            trainingResponse.setByte(6);
            trainingResponse.setByte(35);
            trainingResponse.setLittleEndian16(4);
            trainingResponse.setLittleEndian16(trainingTimeStamp);
            trainingResponse.setLittleEndian16(packSize);
            trainingResponse.markEnd();
            this.sendData(trainingResponse);
            break;
         case 7 :
            // Formats: skips 14 bytes, then reads the format count, one byte and the server
            // version. The version is echoed in the reply and decides whether a quality-mode PDU
            // follows.
            view.skipPosition(14);
            int formatCount = view.getLittleEndian16();
            view.getByte();
            this.serverVersion = view.getLittleEndian16();
            view.skipPosition(1);
            int supportedCount = 0;
            ArrayList<AudioFormat> supported = new ArrayList<>();

            AudioFormat format;
            for(int index = 0; index < formatCount; ++index) {
               // Each format is 18 fixed bytes plus extraSize bytes of extra data, which are
               // copied out before the view moves past them.
               format = new AudioFormat();
               format.formatTag = view.getLittleEndian16();
               format.channels = view.getLittleEndian16();
               format.samplesPerSecond = (int)view.getLittleEndian32();
               format.averageBytesPerSecond = (int)view.getLittleEndian32();
               format.blockAlign = view.getLittleEndian16();
               format.bitsPerSample = view.getLittleEndian16();
               int extraSize = view.getLittleEndian16();
               format.extraDataSize = extraSize;
               if(extraSize > 0) {
                  format.extraData = new byte[extraSize];
                  view.copyToByteArray(format.extraData, 0, view.getPosition(), extraSize);
                  view.skipPosition(extraSize);
               }
               if(this.isFormatSupported(format)) {
                  ++supportedCount;
                  supported.add(format);
               }
            }

            this.formats = new AudioFormat[supportedCount];
            supported.toArray(this.formats);
            // 20 fixed body bytes plus 18 and the extra data per kept format. Two formats with no
            // extra data give 56, and the buffer adds the 4-byte header for 60.
            int formatsLength = 20;

            for(int index = 0; index < supportedCount; ++index) {
               formatsLength += 18 + this.formats[index].extraDataSize;
            }

            DataView formatsResponse = new DataView(4 + formatsLength);
            formatsResponse.setByte(7);
            formatsResponse.setByte(2);
            formatsResponse.setLittleEndian16(formatsLength);
            formatsResponse.setLittleEndian32(3);
            formatsResponse.setLittleEndian32(-1);
            formatsResponse.setLittleEndian32(0);
            formatsResponse.setLittleEndian16(0);
            formatsResponse.setLittleEndian16(supportedCount);
            formatsResponse.skipPosition(1);
            formatsResponse.setLittleEndian16(this.serverVersion);
            formatsResponse.setByte(124);

            for(int index = 0; index < supportedCount; ++index) {
               AudioFormat.write(formatsResponse, this.formats[index]);
            }

            formatsResponse.markEnd();
            this.sendData(formatsResponse);
            // Servers reporting a version above 5 also get an 8-byte quality-mode PDU.
            if(this.serverVersion > 5) {
               DataView qualityMode = new DataView(8);
               qualityMode.setByte(12);
               qualityMode.skipPosition(1);
               qualityMode.setLittleEndian16(4);
               qualityMode.setLittleEndian16(0);
               qualityMode.setLittleEndian16(0);
               qualityMode.markEnd();
               this.sendData(qualityMode);
            }
            break;
         case 13 :
            // Wave2: after 12 header bytes (type, pad, size, timestamp, format, block, 7 skipped),
            // the samples run to the view's end in this same PDU, with no waiting step.
            this.timeStamp = view.getLittleEndian16();
            this.receivedTime = System.currentTimeMillis();
            this.formatIndex = view.getLittleEndian16();
            this.blockNo = view.getByte();
            view.skipPosition(7);
            int position = view.getPosition();
            this.playWave(this.formats[this.formatIndex], new WavePacketInfo(this.blockNo, this.timeStamp, this.receivedTime), view.getData(), position, view.getEnd() - position);
         }
      }
   }

   public abstract void setVolume(int left, int right) throws IOException;

   /**
    * offset and length mark the samples inside data; format is an entry of the stored formats
    * array.
    */
   public abstract void playWave(AudioFormat format, WavePacketInfo info, byte[] data, int offset, int length) throws IOException, CryptoException;

   public abstract void onClose() throws IOException;

   /**
    * Called once per format offered in a formats PDU; only formats it accepts are kept and echoed
    * back.
    */
   public abstract boolean isFormatSupported(AudioFormat format);
}
