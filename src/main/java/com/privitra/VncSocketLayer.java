/*
 * Keeps one connection to a VNC server over TCP, optionally upgraded to TLS, and frames the
 * incoming server messages by reading the bytes each one occupies into a shared SimpleBuffer.
 * connect must run first; startTls may follow and swaps in TLS streams and a new buffer.
 * readServerMessage dispatches on the message type byte. For framebuffer updates it walks every
 * rectangle and works out the payload size from the encoding without decoding pixels, so the next
 * call starts at the following message. Server clipboard text is published through clipboard and
 * its lock, and write sends bytes only while connected is set.
 */
package com.privitra;

import com.privitra.tools.DataUtil;
import com.privitra.tools.SimpleBuffer;
import com.privitra.websocket.vnc.VncConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.renvatec.utils.DataView;

public final class VncSocketLayer
{
	Socket			socket		= null;
	private SSLSocket	sslSocket;
	BufferedInputStream	inputStream	= null;
	OutputStream	outputStream	= null;
	SimpleBuffer	buffer;
	boolean			connected;
	/**
	 * Bytes per pixel for Raw, Hextile and cursor payloads; every size computed for those
	 * encodings scales with it.
	 */
	int				bytesPerPixel = 4;
	/**
	 * Per-pixel byte count used for Tight fill colours, palette entries and uncompressed Tight
	 * data, kept separate from bytesPerPixel.
	 */
	int 			subHeaderSize = 3;
	
	public ClipboardState 				clipboard = new ClipboardState();
	VncConfig		config;
	private Logger	logger					= Logger.getLogger("com.privitra.websocket.vnc.VncSocketLayer");
	/**
	 * Hextile subencoding bit signalling that a subrectangle count byte follows.
	 */
	private int tileFlagMask		= 0x8;

	/**
	 * Uses a 32000 ms connect timeout and disables Nagle so that small client messages go out at
	 * once; the 400 KiB buffer draws from the 16000-byte buffered input stream.
	 */
	final void connect(InetAddress addr, int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(addr, port), 32000);
		socket.setTcpNoDelay(true);
		inputStream = new BufferedInputStream(socket.getInputStream(), 16000);
		outputStream = socket.getOutputStream();
		buffer = new SimpleBuffer(400 * 1024, inputStream);
	}
	
	public final void startTls(boolean verifyCert) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		SSLSocketFactory factory = verifyCert ? (SSLSocketFactory)SSLSocketFactory.getDefault():TrustAllSocketFactories.getSocketFactory();
		// The TLS socket is layered over the already connected plain socket; the last argument
		// makes closing it also close the underlying socket.
		this.sslSocket = (SSLSocket) factory.createSocket(
				socket,
				socket.getInetAddress().getHostAddress(),
				socket.getPort(),
				true);
		try {
			// Anonymous suites only without verification; a checked certificate needs the default ones.
			if(!verifyCert)
				sslSocket.setEnabledCipherSuites(anonCipherSuites);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		// Later reads and writes go through the TLS socket, and the old buffer is replaced. Output
		// is now buffered, which is why write flushes after each call.
		inputStream =  new BufferedInputStream(sslSocket.getInputStream());
		outputStream = new BufferedOutputStream(sslSocket.getOutputStream());
		buffer = new SimpleBuffer(400 * 1024, inputStream);
	}

	// Reads a 1-3 byte compact length; result[0] receives the number of bytes used
	private static int readVarInt(byte[] data, int position, byte[] result) {
		// Each byte gives 7 low bits and a high bit that means another byte follows; the third
		// byte gives 8 bits. For 0x90 0x4E the value is 16 + (78 << 7) = 10000 and result[0] is 2.
		int value = data[position] & 0x7f;
		result[0] = 1;
		if((data[position] & 0x80) != 0) {
			value |= (data[position + 1] & 0x7f) << 7;
			result[0] = 2;
			if((data[position + 1] & 0x80) != 0) {
				value |= (data[position + 2] & 0xff)<< 14;
				result[0] = 3;
			}
		}
		return value;
	}

	public final SimpleBuffer readServerMessage() throws IOException {
		byte[] tempBuffer = new byte[1];
		buffer.read(1, true);
		// The first byte is the message type. Every field below is taken at an offset back from
		// buffer.position after the read that brought it in.
		switch (buffer.data[0] & 0xff) {
			case 0:
				// FrameBufferUpdate
				buffer.read(3, false);
				// The rectangle count is the last two of the three header bytes just read.
				int numRectangles = DataUtil.getBigEndian16(buffer.data, buffer.position - 2);
				
				for(int i = 0;i < numRectangles;i++) {
					buffer.read(12, false);
					int x = DataUtil.getBigEndian16(buffer.data, buffer.position - 12);
					int y = DataUtil.getBigEndian16(buffer.data, buffer.position - 10);
					int w = DataUtil.getBigEndian16(buffer.data, buffer.position - 8);
					int h = DataUtil.getBigEndian16(buffer.data, buffer.position - 6);
					int encoding = (int)DataUtil.getBigEndian32(buffer.data, buffer.position - 4);
					switch (encoding) {
						case 0:
							// Raw
							buffer.read(w * h * bytesPerPixel, false);
							break;
						case 1:
							// CopyRect
							buffer.read(4, false);
							break;
						case 5:
						{
							// Hextile: the rectangle is split into tiles of at most 16x16
							int endX = x + w;
							int endY = y + h;
							// Tiles run row by row, left to right, and the last row or column may
							// be smaller; for w = 40 the tile widths are 16, 16 and 8.
							for(int tileY = y; tileY < endY; tileY += 16) {
								int tileH = Math.min(16, endY - tileY);
								for(int tileX = x; tileX < endX; tileX += 16) {
									int tileW = Math.min(16, endX - tileX);
									buffer.read(1, false);
									int subencodingMask = buffer.data[buffer.position-1] & 0xff;
									// Raw
									if((subencodingMask & 0x01) != 0) {
										buffer.read(tileW * tileH * bytesPerPixel, false);
									} else {
										if((subencodingMask & 0x02) != 0) {
											// background colour
											buffer.read(bytesPerPixel, false);
										}
										if((subencodingMask & 0x04) != 0 ) {
											// foreground colour
											buffer.read(bytesPerPixel, false);
										}
										// subrects present
										if((subencodingMask & tileFlagMask) != 0) {
											buffer.read(1, false);
											int totalSubrects = buffer.data[buffer.position-1] & 0xff;
											// Each subrectangle takes 2 bytes of position and
											// size, plus one pixel if coloured; 5 coloured
											// subrects at 4 bytes per pixel give 10 + 20 = 30
											// bytes.
											int subrectSize = totalSubrects << 1;
											// subrects coloured
											if((subencodingMask & 0x10) != 0) {
												subrectSize += totalSubrects * bytesPerPixel;
											}
											buffer.read(subrectSize, false);
										}
									}
								}
							}
							break;
						}
						case 7:
							// Tight
							buffer.read(1 , false);
							int subEncoding = buffer.data[buffer.position-1] & 0xff;
							// The upper nibble selects the compression: 8 is a fill, 9 is JPEG,
							// and anything else is basic compression with an optional filter.
							int subencodingMask = subEncoding >> 4;
							switch (subencodingMask) {
								// Fill
								case 8:
									buffer.read(subHeaderSize, false);
									break;
								// JPEG
								case 9:
									int p = buffer.position;
									buffer.read(3, false);
									int readLen = readVarInt(buffer.data, p, tempBuffer);
									// The three bytes already read may include data past a 1- or
									// 2-byte length, so only the rest is read; a length of 10000
									// stored in 2 bytes leaves 9999 to read.
									buffer.read(readLen -  (3 - tempBuffer[0]), false);
									break;
								default:
									int filterId = 0;
									// Bit 0x40 means an explicit filter id byte follows; otherwise
									// the copy filter (0) applies.
									if((subEncoding & 0x40) != 0) {
										buffer.read(1, false);
										filterId = buffer.data[buffer.position-1] & 0xff;
									}
									switch (filterId) {
										case 2:
										case 0:
											int value = w * h * subHeaderSize;
											// Data of 12 bytes or more comes compressed behind a
											// compact length, while smaller data is sent as is.
											if(value > 11) {
												p = buffer.position;
												buffer.read(3, false);
												readLen = readVarInt(buffer.data, p, tempBuffer);
												buffer.read(readLen -  (3 - tempBuffer[0]), false);
											} else {
												buffer.read(value, false);
											}
											break;
										case 1:
											// Palette
											buffer.read(1, false);
											int paletteSize = buffer.data[buffer.position-1] & 0xff;
											paletteSize = paletteSize + 1;
											buffer.read(paletteSize * subHeaderSize, false);
											// A two-colour palette packs one bit per pixel, with
											// each row padded to a byte; w = 10 and h = 4 give 4 *
											// 2 = 8 bytes, which is read directly.
											int indicesSize  = paletteSize == 2 ? h * ((w + 7) / 8) : (w * h);
											if(indicesSize > 11) {
												p = buffer.position;
												buffer.read(3, false);
												readLen = readVarInt(buffer.data, p, tempBuffer);
												buffer.read(readLen -  (3 - tempBuffer[0]), false);
											} else {
												buffer.read(indicesSize, false);
											}						
											 
									}
									
							}
							
							break;
						case 16:
							// ZRLE
							buffer.read(4, false);
							// The 4-byte length gives the size of the compressed data that
							// follows.
							int pixelSize = (int)DataUtil.getBigEndian32(buffer.data, buffer.position - 4);
							buffer.read(pixelSize, false);
							break;
						case -223:
							// DesktopSize
							config.width = w;
							config.height = h;
							break;
						case -232:
							break;
						case -258:
							break;
						case -261:
							buffer.read(1, false);
							break;
						case -239:
							// Cursor 
							if(w * h == 0)
								break;
							// Cursor pixels are followed by a 1-bit mask with rows padded to
							// bytes; w = 10, h = 4 at 4 bytes per pixel gives 160 + 8 = 168.
							buffer.read((w*h*bytesPerPixel) + ((w+7)/8*h) , false);
							break;
						case -240:
							if(w * h == 0)
								break;
							// Six colour bytes precede two bitmaps of padded rows; w = 10 and h =
							// 4 give 6 + (8 << 1) = 22.
							buffer.read(6 + ((w+7)/8*h << 1) , false);
							break;
						default:
							logger.warning("unsupported VNC encoding:" + encoding + " available:"+inputStream.available());
					}
				}
				break;
			case 1:
				// SetColourMapEntries
				byte[] skipData = new byte[5];
				// These bytes are read straight from the stream rather than through the buffer;
				// the colour count sits at offset 3, and each entry takes 6 bytes.
				DataView.readFully(inputStream, skipData, 0, 5);
				int numberOfColors = DataUtil.getBigEndian16(skipData, 3);
				skipData = new byte[numberOfColors * 6];
				DataView.readFully(inputStream, skipData, 0, skipData.length);
				buffer.reset();
				break;
			case 2:
				// Bell
				buffer.reset();
				break;
			case 3:
				// ServerCutText
				buffer.read(7, false);
				// The text length is the last four of the seven header bytes.
				int len = (int)DataUtil.getBigEndian32(buffer.data, buffer.position - 4);
				buffer.read(len, false);
				// When discarding, the text has been consumed, and resetting the length drops it
				// from the buffer.
				if(discardText) {
					buffer.length = 0;
					break;
				}
				clipboard.content = new ClipboardContent();
				clipboard.content.mimeType = "text/plain";
			    // The text is decoded with the platform default charset.
			    clipboard.content.text = new String(buffer.data, buffer.position - len, len);
			    // Wakes any thread that waits on the lock for new clipboard content.
			    synchronized(clipboard.lock) {
		    		clipboard.lock.notifyAll();
		    	}
				break;
			case 13:
				break;
			default:
				// An unknown type gives no way to find its length, so whatever is currently
				// available is read and thrown away.
				buffer.read(inputStream.available(), false);
				buffer.reset();
				logger.warning("unsupported framebuffer:" + (buffer.data[0] & 0xff));
		}
		// The same shared buffer is returned on every call, so callers see its contents only until
		// the next read.
		return buffer;
	}

	public final SimpleBuffer read(int size, boolean peek) throws IOException {
		buffer.read(size, peek);
		return buffer;
	}

	public final void write(byte[] writeBuffer, int offset, int length) throws IOException {
		// Writes while not connected are silently dropped.
		if(!connected) {
			return;
		}
		outputStream.write(writeBuffer, offset, length);
		outputStream.flush();
	}

	public final void write(byte[] writeBuffer) throws IOException {
		if(!connected) {
			return;
		}
		write(writeBuffer, 0, writeBuffer.length);
	}
	private static String[] anonCipherSuites;
	
	static {
		// Filled once at class load from the default server factory's supported suites by prefix;
		// the array may be empty.
		String[] supportedCipherSuites = ((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getSupportedCipherSuites();
	
		List anonCipherSuitesList = new ArrayList();
		for (int i = 0; i < supportedCipherSuites.length; i++) {
			String cipherSuite;
			
			if ((cipherSuite = supportedCipherSuites[i]).startsWith("TLS_ECDH_anon")
					|| cipherSuite.startsWith("TLS_DH_anon")) {
				anonCipherSuitesList.add(supportedCipherSuites[i]);
			}
		}
	
		anonCipherSuites = new String[anonCipherSuitesList.size()];
		anonCipherSuites = (String[])anonCipherSuitesList.toArray(anonCipherSuites);
	}
	boolean discardText;
}
