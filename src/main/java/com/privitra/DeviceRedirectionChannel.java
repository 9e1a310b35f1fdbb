/*
 * Implements the client side of the rdpdr device-redirection channel. process reads a two-part
 * header and, for the one component value it handles, answers the server's capability, announce
 * and logon PDUs. It serves device I/O requests by passing them to each device's DeviceOperations,
 * found through the DeviceManager. Devices are not sent at once: queueDevice collects them in
 * pendingDevices, and only the logon PDU calls announcePendingDevices, which registers them and
 * sends one list. After that, attachDevice sends each new device straight away. The announce PDU
 * must come before logon for the printer to be included, since it records versionMinor, which
 * picks the driver name, and queues the printer.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.privitra.tools.DataUtil;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class DeviceRedirectionChannel extends AbstractChannel {
   /**
    * Set when the logon PDU flushes the queue. From then on attachDevice sends devices immediately
    * instead of queueing them.
    */
   private boolean devicesAnnounced;
   /**
    * Read by addPrinterIfReady; while false, no printer is queued on the announce PDU.
    */
   public boolean printerEnabled;
   /**
    * Only addPrinterIfReady sets this, so a repeated announce PDU queues the printer at most once
    * per channel instance.
    */
   private boolean printerAdded;
   /**
    * Overwritten by addPrinterIfReady before the printer device is built, so this default is never
    * what gets queued.
    */
   private String driverName = "MS Publisher Imagesetter";
   public String printerName = "Remote Printer from Client";
   private DeviceManager deviceManager = null;
   /**
    * Minor version from the server announce PDU; addPrinterIfReady chooses the printer driver name
    * from it.
    */
   private int versionMinor;
   private int clientId;
   public boolean useLaserJet9500;
   /**
    * Devices waiting for the logon PDU; emptied after a successful announce or by close.
    */
   private List<RdpdrDevice> pendingDevices = new ArrayList<>();
   /**
    * When set, passed to attachDevice after every server capability PDU, so it is queued before
    * logon or sent directly after it.
    */
   public PrinterSettings printerSettings;
   private static final Logger LOGGER = Logger.getLogger(DeviceRedirectionChannel.class.getName());

   public DeviceRedirectionChannel(DeviceManager deviceManager) {
      this.deviceManager = deviceManager;
   }

   @Override
   public int getFlags() {
      return -2139095040;
   }

   @Override
   public String getName() {
      return "rdpdr";
   }

   @Override
   public void process(DataView view) throws IOException, CryptoException, InterruptedException {
      // Every PDU starts with a 16-bit component and a 16-bit packet id. PDUs with any other
      // component are read no further and get no reply.
      int component = view.getLittleEndian16();
      int packetId = view.getLittleEndian16();
      if(component == 17522) {
         switch(packetId) {
         case 17219: {
            // server capabilities: answer with the client capabilities
            DataView response = new DataView(80);
            // The 80-byte buffer is an 8-byte header (component, packet id, the set count 5, two
            // skipped bytes), then a 40-byte general set whose length field is the 40 below, then
            // four 8-byte sets of type, length 8 and a 32-bit value: 8 + 40 + 4 × 8 = 80.
            response.setLittleEndian16(17522);
            response.setLittleEndian16(17232);
            response.setLittleEndian16(5);
            response.skipPosition(2);
            response.setLittleEndian16(1);
            response.setLittleEndian16(40);
            response.setLittleEndian32(1);
            response.setLittleEndian32(2);
            response.setLittleEndian16(2);
            response.setLittleEndian16(5);
            response.setLittleEndian16(1);
            response.setLittleEndian16(5);
            response.setLittleEndian16(65535);
            response.setLittleEndian16(0);
            response.setLittleEndian32(0);
            response.setLittleEndian32(7);
            response.setLittleEndian32(0);
            response.setLittleEndian32(0);
            response.setLittleEndian16(2);
            response.setLittleEndian16(8);
            response.setLittleEndian32(1);
            response.setLittleEndian16(3);
            response.setLittleEndian16(8);
            response.setLittleEndian32(1);
            response.setLittleEndian16(4);
            response.setLittleEndian16(8);
            response.setLittleEndian32(2);
            response.setLittleEndian16(5);
            response.setLittleEndian16(8);
            response.setLittleEndian32(1);
            response.markEnd();
            this.sendData(response);
            // Goes through attachDevice, so the printer-settings device is queued until logon, or
            // sent at once if logon already happened.
            if(this.printerSettings != null) {
               this.attachDevice(this.printerSettings);
            }

            return;
         }
         case 18770: {
            // device I/O request; status defaults to an invalid device request
            int status = DeviceOperations.STATUS_INVALID_DEVICE_REQUEST;
            // The request header is five 32-bit fields: device id, file id, completion id, major
            // function and minor function. Each reply echoes the device id and completion id so
            // the server can match it.
            int deviceId = (int)view.getLittleEndian32();
            int fileId = (int)view.getLittleEndian32();
            int completionId = (int)view.getLittleEndian32();
            int majorFunction = (int)view.getLittleEndian32();
            int minorFunction = (int)view.getLittleEndian32();
            // An unknown device id is logged and dropped without any completion reply.
            RdpdrDevice device = this.deviceManager.findDevice(deviceId);
            if(device == null) {
               LOGGER.warning("Device id not found:" + deviceId);
               return;
            }

            DeviceOperations operations = device.getOperationInstance();
            switch(majorFunction) {
            // Create: the request holds desired access, 8 skipped bytes, attributes, sharing,
            // disposition, options and a path length in bytes.
            case 0: {
               int desiredAccess = (int)view.getLittleEndian32();
               view.skipPosition(8);
               int fileAttributes = (int)view.getLittleEndian32();
               int sharedAccess = (int)view.getLittleEndian32();
               int createDisposition = (int)view.getLittleEndian32();
               int createOptions = (int)view.getLittleEndian32();
               int pathLength = (int)view.getLittleEndian32();
               String path = "";
               // The path is read only when its byte length, halved to UTF-16 units, is under 256.
               // A length of 510 bytes (255 units) is read; 512 is not, and the path stays empty.
               if(pathLength > 0 && pathLength / 2 < 256) {
                  path = view.getUnicodeString(pathLength);
               }

               int[] result = new int[2];
               result[1] = fileId;
               // The returned array's first element is sent as the status and its second as the
               // file id, in a 21-byte reply (2+2+4+4+4+4+1).
               result = operations.create(deviceId, desiredAccess, fileAttributes, sharedAccess, createDisposition, createOptions, path);
               DataView response = new DataView(21);
               response.setLittleEndian16(17522);
               response.setLittleEndian16(18755);
               response.setLittleEndian32(deviceId);
               response.setLittleEndian32(completionId);
               response.setLittleEndian32(result[0]);
               response.setLittleEndian32(result[1]);
               response.setByte(0);
               response.markEnd();
               this.sendData(response);
               return;
            }
            case 2: {
               // Close: skips the remaining 32 request bytes and closes by file id. The reply
               // carries the status followed by five skipped bytes, keeping the 21-byte size.
               view.skipPosition(32);
               int closeStatus = operations.closeFile(fileId);
               DataView response = new DataView(21);
               response.setLittleEndian16(17522);
               response.setLittleEndian16(18755);
               response.setLittleEndian32(deviceId);
               response.setLittleEndian32(completionId);
               response.setLittleEndian32(closeStatus);
               response.skipPosition(5);
               response.markEnd();
               this.sendData(response);
               return;
            }
            case 3: {
               // Read: a 32-bit length, a 64-bit offset, then 20 skipped bytes.
               int length = (int)view.getLittleEndian32();
               long offset = view.getLittleEndian64();
               view.skipPosition(20);
               // A negative length is answered with the default invalid-device-request status and
               // zero bytes, without calling the device.
               if(length < 0) {
                  DataView response = new DataView(21);
                  response.setLittleEndian16(17522);
                  response.setLittleEndian16(18755);
                  response.setLittleEndian32(deviceId);
                  response.setLittleEndian32(completionId);
                  response.setLittleEndian32(status);
                  response.setLittleEndian32(0);
                  response.setByte(0);
                  response.markEnd();
                  this.sendData(response);
                  return;
               }
               // No more than the file holds past the offset (the drive's FileStandardInformation:
               // status at 12, end of file at 28); other devices read nothing.
               byte[] info = operations instanceof PrinterOperations ? ((PrinterOperations)operations).queryInformation(fileId, 5, deviceId, completionId).getData() : new byte[0];
               // When the information is at least 36 bytes and its status is 0, available is end
               // of file minus the offset. Otherwise it is 0, so nothing is read.
               long available = info.length >= 36 && DataUtil.getLittleEndian32(info, 12) == 0 ? DataUtil.getLittleEndian64(info, 28) - offset : 0;
               // Clamped to 0..available. A 4096-byte request at offset 200 of a 1000-byte file
               // reads 800 bytes; an offset past the end makes available negative, so 0 bytes are
               // read.
               length = (int)Math.max(0, Math.min(length, available));
               // read may lower the count through this one-element holder, and the reply uses the
               // updated value.
               int[] lengthHolder = new int[1];
               lengthHolder[0] = length;
               byte[] buffer = new byte[length];
               int readStatus = operations.read(fileId, lengthHolder, offset, buffer);
               int readLength = lengthHolder[0];
               // The reply is 20 header bytes (2+2+4+4+4+4) plus the data copied from the buffer
               // at the current position.
               DataView response = new DataView(readLength + 20);
               response.setLittleEndian16(17522);
               response.setLittleEndian16(18755);
               response.setLittleEndian32(deviceId);
               response.setLittleEndian32(completionId);
               response.setLittleEndian32(readStatus);
               response.setLittleEndian32(readLength);
               response.copyFromByteArray(buffer, 0, response.getPosition(), readLength);
               response.skipPosition(readLength);
               response.markEnd();
               this.sendData(response);
               // A positive writeDelay on the device pauses this handler after the reply has gone
               // out; an interrupt just ends the call.
               if(device.writeDelay > 0) {
                  try {
                     Thread.sleep(device.writeDelay);
                  } catch (InterruptedException e) {
                     return;
                  }
               }
               return;
            }
            case 4: {
               // Write: the device reads the payload in place from the request array at the
               // current position, and only then does the view move past it. The reply reports the
               // requested length, not a count from the device.
               int length = (int)view.getLittleEndian32();
               long offset = view.getLittleEndian64();
               view.skipPosition(20);
               int writeStatus = operations.write(fileId, length, offset, view.getData(), view.getPosition());
               view.skipPosition(length);
               DataView response = new DataView(21);
               response.setLittleEndian16(17522);
               response.setLittleEndian16(18755);
               response.setLittleEndian32(deviceId);
               response.setLittleEndian32(completionId);
               response.setLittleEndian32(writeStatus);
               response.setLittleEndian32(length);
               response.setByte(0);
               response.markEnd();
               this.sendData(response);
               return;
            }
            case 5: {
               // Query information: the input length is read and skipped along with 24 more bytes.
               // queryInformation builds the whole reply PDU.
               int infoClass = (int)view.getLittleEndian32();
               view.skipPosition((int)view.getLittleEndian32() + 24);
               this.sendData(((PrinterOperations)operations).queryInformation(fileId, infoClass, deviceId, completionId));
               return;
            }
            case 6: {
               // Set information: the input length is discarded. setInformation reads its data
               // from the view, positioned after the 24 skipped bytes.
               int infoClass = (int)view.getLittleEndian32();
               view.getLittleEndian32();
               view.skipPosition(24);
               int setStatus = ((PrinterOperations)operations).setInformation(fileId, infoClass, view);
               DataView response = new DataView(21);
               response.setLittleEndian16(17522);
               response.setLittleEndian16(18755);
               response.setLittleEndian32(deviceId);
               response.setLittleEndian32(completionId);
               response.setLittleEndian32(setStatus);
               response.setLittleEndian32(0);
               response.setByte(0);
               response.markEnd();
               this.sendData(response);
               return;
            }
            case 10: {
               int infoClass = (int)view.getLittleEndian32();
               view.getLittleEndian32();
               view.skipPosition(24);
               this.sendData(((PrinterOperations)operations).queryVolumeInformation(fileId, infoClass, deviceId, completionId));
               return;
            }
            case 12:
               // Only minor function 1 is handled. The path is read only on an initial query with
               // a nonzero length; otherwise null is passed. Any other minor function leaves the
               // switch without a reply.
               if(minorFunction == 1) {
                  int infoClass = (int)view.getLittleEndian32();
                  boolean initialQuery = view.getByte() != 0;
                  int pathLength = (int)view.getLittleEndian32();
                  view.skipPosition(23);
                  String path = null;
                  if(initialQuery && pathLength > 0) {
                     path = view.getUnicodeString(pathLength);
                  }

                  this.sendData(((PrinterOperations)operations).queryDirectory(fileId, infoClass, path, deviceId, completionId));
                  return;
               }
               break;
            case 14: {
               // Device control: skips two 32-bit lengths and reads the control code. A non-null
               // result from deviceControl is sent; a null result leaves the switch and nothing is
               // sent.
               view.getLittleEndian32();
               view.getLittleEndian32();
               int ioControlCode = (int)view.getLittleEndian32();
               view.skipPosition(20);
               DataView response;
               if((response = operations.deviceControl(ioControlCode, deviceId, completionId, view)) != null) {
                  this.sendData(response);
                  return;
               }
               break;
            }
            case 17: {
               view.getLittleEndian32();
               view.getLittleEndian32();
               // Each lock entry is two 64-bit values, read and ignored. status ends with the last
               // lock call's result, or stays at the invalid-request default when the count is 0.
               int lockCount = (int)view.getLittleEndian32();
               view.skipPosition(20);
               for(int index = 0; index < lockCount; ++index) {
                  view.getLittleEndian64();
                  view.getLittleEndian64();
                  status = ((PrinterOperations)operations).lock();
               }
            }
            // falls through to send the completion with the lock status
            default: {
               // Reached by the lock case and by every unlisted major function. The latter reply
               // with the invalid-device-request default.
               DataView response = new DataView(21);
               response.setLittleEndian16(17522);
               response.setLittleEndian16(18755);
               response.setLittleEndian32(deviceId);
               response.setLittleEndian32(completionId);
               response.setLittleEndian32(status);
               response.setLittleEndian32(0);
               response.setByte(0);
               response.markEnd();
               this.sendData(response);
               break;
            }
            }
            return;
         }
         case 18798: {
            // server announce: confirm the client id and send the computer name
            int versionMajor = view.getLittleEndian16();
            // Kept because addPrinterIfReady picks the driver from it.
            this.versionMinor = view.getLittleEndian16();
            this.clientId = (int)view.getLittleEndian32();
            if(LOGGER.isLoggable(Level.FINE)) {
               LOGGER.fine("Version major=" + versionMajor + " minor=" + this.versionMinor + " client id=" + this.clientId);
            }

            DataView confirm = new DataView(12);
            confirm.setLittleEndian16(17522);
            confirm.setLittleEndian16(17219);
            confirm.setLittleEndian16(1);
            confirm.setLittleEndian16(5);
            // The confirmation carries this fixed id, written big-endian, in place of the one just
            // read.
            this.clientId = -2124491875;
            confirm.setBigEndian32(this.clientId);
            confirm.markEnd();
            this.sendData(confirm);
            // The name is sent as UTF-16 with a terminating NUL, so its byte length is twice its
            // char count. A 3-letter name becomes 4 chars, 8 bytes and a 24-byte PDU (16 header
            // bytes plus the name).
            String name = this.deviceManager.computerName + "\0";
            int nameLength = name.length() << 1;
            DataView clientName = new DataView(nameLength + 16);
            clientName.setLittleEndian16(17522);
            clientName.setLittleEndian16(17230);
            clientName.setLittleEndian32(1);
            clientName.setLittleEndian32(0);
            clientName.setLittleEndian32(nameLength);
            clientName.setUnicodeString(name);
            clientName.markEnd();
            this.sendData(clientName);
            // Queues the printer now that versionMinor is known; it is sent with the other pending
            // devices at logon.
            this.addPrinterIfReady();
            return;
         }
         case 21328:
            // Server device capabilities are parsed only to move past them; nothing is stored or
            // answered.
            skipDeviceCapabilities(view);
            break;
         case 21836:
            LOGGER.fine("User logged in");
            // Logon is the point at which queued devices are announced.
            this.announcePendingDevices();
            break;
         case 25714: {
            // Device reply: the result is logged with the device's details from the DeviceManager.
            int deviceId = (int)view.getLittleEndian32();
            int result = (int)view.getLittleEndian32();
            RdpdrDevice device = this.deviceManager.findDevice(deviceId);
            LOGGER.warning("Attach device result , name:" + device.dosName + " type:" + device.deviceType + " id:" + device.deviceId + " result:" + result);
            break;
         }
         default:
            LOGGER.info("XXX: unimplemented Drive PDU=" + packetId);
         }
      }

   }

   /**
    * Notifies the smart-card context, marks the channel as announced, registers every queued
    * device with the DeviceManager and sends them all in one list. The queue is cleared only if
    * sending succeeds. On failure the error is logged and the devices stay queued, yet
    * devicesAnnounced is already true, so later attachDevice calls bypass the queue.
    */
   private void announcePendingDevices() {
      if(this.deviceManager.smartCardContext != null) {
         this.deviceManager.smartCardContext.onLogon();
      }

      this.devicesAnnounced = true;
      RdpdrDevice[] devices = new RdpdrDevice[this.pendingDevices.size()];

      for(int index = 0; index < devices.length; ++index) {
         this.deviceManager.addDevice(this.pendingDevices.get(index));
         devices[index] = this.pendingDevices.get(index);
      }

      try {
         this.sendDeviceList(devices);
         this.pendingDevices.clear();
      } catch (Exception e) {
         LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }

   }

   /**
    * Builds one announce PDU: 8 bytes of component, packet id and count, then for each device 20
    * bytes (type, id, 8-byte DOS name, data length) plus its data. Two devices with 0 and 12 data
    * bytes need 8 + 20 + 32 = 60.
    */
   private void sendDeviceList(RdpdrDevice[] devices) throws IOException, CryptoException {
      int count = devices.length;
      int totalLength = 0;

      // The loop body is empty: the summing happens in the update clause, running from the last
      // device to the first.
      for(int index = devices.length; index-- > 0; totalLength += 20 + devices[index].getDeviceDataLength()) {
         ;
      }

      DataView announce = new DataView(8 + totalLength);
      announce.setLittleEndian16(17522);
      announce.setLittleEndian16(17473);
      announce.setLittleEndian32(count);

      for(int index = 0; index < count; ++index) {
         announce.setLittleEndian32(devices[index].deviceType);
         announce.setLittleEndian32(devices[index].deviceId);
         announce.setAscllString(devices[index].dosName, 8);
         int dataLength = devices[index].getDeviceDataLength();
         announce.setLittleEndian32(dataLength);
         if(dataLength > 0) {
            announce.setBytes(devices[index].getDeviceData());
         }

         if(LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("Attaching device, " + devices[index].toString());
         }
      }

      announce.markEnd();
      this.sendData(announce);
   }

   /**
    * Reads a 16-bit capability count and 2 more bytes, then each capability's type, 16-bit length
    * and 32-bit version. Only type 1 has a further 36 bytes passed over; other types move on after
    * that 8-byte header.
    */
   private static void skipDeviceCapabilities(DataView view) {
      int capabilityCount = view.getLittleEndian16();
      view.skipPosition(2);

      for(int index = 0; index < capabilityCount; ++index) {
         int capabilityType = view.getLittleEndian16();
         view.getLittleEndian16();
         view.getLittleEndian32();
         switch(capabilityType) {
         case 1:
            view.skipPosition(20);
            view.getLittleEndian32();
            view.skipPosition(12);
         }
      }

   }

   /**
    * Queues a printer at most once, and only when printerEnabled is set; synchronized, so
    * concurrent calls cannot both pass the printerAdded check. Above 12, versionMinor picks the
    * PDF driver and below 12 the 8500 driver. At exactly 12, useLaserJet9500 picks between the
    * 9500 and 2800 drivers.
    */
   private synchronized void addPrinterIfReady() {
      if(this.printerEnabled) {
         if(!this.printerAdded) {
            this.printerAdded = true;
            if(this.versionMinor > 12) {
               this.driverName = "Microsoft Print to PDF";
            } else if(this.versionMinor < 12) {
               this.driverName = "HP Color LaserJet 8500 PS";
            } else if(this.useLaserJet9500) {
               this.driverName = "HP Color LaserJet 9500 PS Class Driver";
            } else {
               this.driverName = "HP Color LaserJet 2800 Series PS";
            }

            // Queued rather than attached: only announcePendingDevices sends the pending list.
            this.queueDevice(new PrinterDevice(this.driverName, this.printerName, true, this.deviceManager.rootPath));
            if(LOGGER.isLoggable(Level.FINEST)) {
               LOGGER.finest("Add printer, name:" + this.printerName + " driver:" + this.driverName);
            }
         }
      }
   }

   @Override
   public void open() {
   }

   @Override
   public void close() {
      // Disposes the operations of every device the DeviceManager holds, then drops the queue.
      // devicesAnnounced and printerAdded are left as they are.
      if(this.deviceManager != null) {
         for(RdpdrDevice device : this.deviceManager.devices) {
            DeviceOperations operations = device.getOperationInstance();
            if(operations != null) {
               operations.dispose();
            }
         }
      }

      this.pendingDevices.clear();
   }

   /**
    * Adds a device to the pending list whether or not logon has happened. Smart-card devices are
    * refused with a RuntimeException.
    */
   public final void queueDevice(RdpdrDevice device) {
      if(device.deviceType == RdpdrDevice.RDPDR_DTYP_SMARTCARD) {
         throw new RuntimeException("Use setSmartCard method for smart card. Other deivices can only be attached after user loggedin");
      } else {
         this.pendingDevices.add(device);
      }
   }

   /**
    * Before logon the device is queued. After logon it is registered with the DeviceManager and
    * sent alone in a one-device announce PDU.
    */
   public final synchronized void attachDevice(RdpdrDevice device) throws IOException, CryptoException {
      if(!this.devicesAnnounced) {
         this.queueDevice(device);
      } else {
         RdpdrDevice[] devices = new RdpdrDevice[1];
         devices[0] = device;
         this.deviceManager.addDevice(device);
         this.sendDeviceList(devices);
      }

   }
}
