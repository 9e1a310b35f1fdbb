package com.privitra.recording;

import com.privitra.RecordingHeader;
import com.privitra.RecordingRecord;
import com.privitra.tools.DataUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public class Merger {
	private static Logger logger = Logger.getLogger(Merger.class.getName());
	
	/**
	 * Rewrites the 64-bit big-endian value at offset 19 with the second word of the last record.
	 * Records start at offset 64, each laid out as [4-byte size][4-byte word][size bytes]. Returns
	 * false and leaves data as is when the stored value is within 60000 of that word, e.g. stored
	 * 120000 and last word 150000.
	 */
	public static boolean fix(byte[] data) {
		long duration = DataUtil.getBigEndian64(data, 19);
		long fix = 0l;
		int length = 0;
		// A record prefix is read only while more than 8 bytes follow the position, and arrays
		// under 8 bytes are rejected before the walk.
		if((length = data.length - 8) < 0) {
			return false;
		}
		int i = 64;
		int sequence = 0;
		int size = 0;
		while(i < length) {
			size = (int) DataUtil.getBigEndian32(data, i);
			i = i + 4;
			sequence = i;
			i = i + 4;
			fix = DataUtil.getBigEndian32(data, sequence);
			i = i + (size);
		}
		
		if(Math.abs(fix - duration) < 60*1000) {
			return false;
		}
		DataUtil.setBigEndian64(data, 19, fix);
		System.out.println("fixed, old duration:"+duration + " new duration:"+fix);
		return true;
	}
	
	/**
	 * Same rewrite on disk. Only reaching end of file counts as success. The last record's second
	 * int, sign-extended, is then written as a long at offset 19.
	 */
	public static boolean fix(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		RecordingHeader header = new RecordingHeader();
		header.read(in);
		System.out.println(header.toString());
		int i = 0;
		int size = 0;
		long time = 0;
		try {
			while(true) {
				size = in.readInt();
				time = in.readInt();
				// skipBytes may skip fewer bytes than asked, so keep skipping until the whole body
				// is passed; it skips none at the end of a truncated last record.
				while(size > 0) {
					i = in.skipBytes(size);
					if(i == 0) throw new EOFException();
					size -= i;
				}
			}
		} catch(EOFException e) {
			// The read stream is closed before the file is reopened for writing.
			in.close();
			RandomAccessFile f = new RandomAccessFile(file, "rw");
			try{
				f.seek(19L);
				f.writeLong(time);
			} finally {
				f.close();
			}
			return true;
		} catch(Throwable e) {
			in.close();
			throw e;
		}
	}
	
	public static void merge(String in1, String in2, String out) throws IOException {
		merge(new File(in1), new File(in2), new File(out));
	}
	
	public static void merge(File in1, File in2, File out) throws IOException {
		merge(new FileInputStream(in1), new FileInputStream(in2), new FileOutputStream(out));
	}
	
	/**
	 * Writes in1's header with duration increased by in2's, then in1's records, then in2's records with
	 * time shifted by in1's original duration. Headers whose tag differs are rejected.
	 */
	public static void merge(InputStream in1, InputStream in2, OutputStream out) throws IOException {
		DataInputStream din1 = new DataInputStream(new BufferedInputStream(in1));
		DataInputStream din2 = new DataInputStream(new BufferedInputStream(in2));
		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(out));
		try {
			RecordingHeader header1 = new RecordingHeader();
			header1.read(din1);
			RecordingHeader header2 = new RecordingHeader();
			header2.read(din2);
			if(!header1.tag.equals(header2.tag)) {
				throw new RuntimeException("Invalid format. File 1:" + header1.tag + " File 2:"+header2.tag);
			}
			
			// Kept before the sum below, because in2's records are offset by in1's value alone.
			long duration1 = header1.duration;
			header1.duration += header2.duration;
			header1.write(dout);
			
			RecordingRecord record = new RecordingRecord();
			while(true) {
				record.read(din1);
				// A null data marks the end of in1's records.
				if(record.data != null) {
					record.write(dout);
				} else {
					// For these two formats one extra record is inserted at the join, stamped with
					// in1's duration. It holds in2's width, height and color as JSON. Its
					// body is byte 62, a zero byte, then the UTF-16LE text.
					if("RDPV".equals(header1.tag) || "VNCV".equals(header1.tag)) {
						StringBuilder builder = new StringBuilder();
						builder.append("0");
						builder.append("{\"width\":");
						builder.append(header2.width);
						builder.append(",\"height\":");
						builder.append(header2.height);
						builder.append(",\"color\":");
						builder.append(header2.color);
						builder.append("}");
						byte[] resLine = builder.toString().getBytes("UTF-16LE");
						
						record.time = (int)duration1;
						record.size = resLine.length + 2;
						byte[] buffer = new byte[record.size];
						buffer[0] = 62;
						System.arraycopy(resLine, 0, buffer, 2, resLine.length);
						record.data = buffer;
						record.write(dout);
					}
					while(true) {
						record.read(din2);
						if(record.data != null) {
							record.time = (int)(duration1 + record.time);
							record.write(dout);
						} else {
							break;
						}
					}
					break;
				}
			}
		} finally {
			// Each close has its own try, so one failure still lets the others close. Close errors
			// are logged, not thrown.
			try {
				dout.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			try {
				din1.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			try {
				din2.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * 如果合并后的时间轴有问题，调用此方法fix
	 */
	public static void main(String[] args) {
		// One argument runs the in-memory fix on that file and writes a changed duration back.
		// Three or more run a merge, and extra arguments are ignored. Anything else prints usage.
		if(args.length < 3) {
			if(args.length == 1) {
				try {
					File f = new File(args[0]);
					FileInputStream inputStream = new FileInputStream(f);
					byte[] temp = new byte[(int) f.length()];
					DataView.readFully(inputStream, temp, 0, temp.length);
					boolean result = fix(temp);
					if(result) {
						try(RandomAccessFile out = new RandomAccessFile(f, "rw")) {
							out.seek(19L);
							out.write(temp, 19, 8);
						}
					}
					System.out.println("file fix finished, result:"+ result);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			
			System.out.println("Usage: sourceFile1 sourceFile2 destinationFile");
			return;
		}
		try {
			merge(args[0], args[1], args[2]);
			System.out.println("Merge file finished.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
