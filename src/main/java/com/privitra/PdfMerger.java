/*
 * Runs as a background thread that gathers PDF files in a shared queue and combines them into one
 * output file. enqueue and signal set hasPending and notify on the queue. run holds the queue lock
 * and releases it while waiting: it waits until no entry has a false active flag, or such entries
 * are dropped after a timeout, and then until a poll interval passes with no new call. It then
 * moves a lone first file into place, or merges the previous output with every queued file using
 * PDFBox, and reports to the RdpHandler.
 */
package com.privitra;

import com.privitra.websocket.handler.RdpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

public class PdfMerger extends Thread {
	private List<FileEntry> queue = new ArrayList<>();
	private volatile boolean running;
	private int pollIntervalMs = 3889;
	private Path outputPath;
	private volatile boolean hasPending;
	private RdpHandler handler;	
	public String mergeTitle;
	public String mergeAuthor;
	private int timeoutMs = 20 * 60 * 1000; // 20 minutes timeout    
	
	public PdfMerger(Path outputPath, RdpHandler handler, int timeoutMs) {
		super();
		this.setName("PDFMerger");
		this.outputPath = outputPath;
		this.handler = handler;
		this.timeoutMs = timeoutMs;
		this.pollIntervalMs = 3889;
	}

	// Thread-safe enqueue
	public final boolean enqueue(FileEntry fe) {
		// An entry already queued, as judged by FileEntry.equals, is refused and false is
		// returned. Otherwise the thread is woken and its quiet period starts over.
		synchronized (queue) {
			if (queue.contains(fe)) {
				return false;
			}
			
			queue.add(fe);
			hasPending = true;
			queue.notifyAll(); // Notify all threads waiting on the queue
			return true;
		}
	}
	
	/**
	 * Does a linear search by path under the queue lock and returns null when no entry matches.
	 */
	public final FileEntry findByPath(Path filePath) {
		synchronized (queue) {
			for (FileEntry fileEntry : queue) {
				if (fileEntry.filePath.equals(filePath)) {
					return fileEntry;
				}
			}
			
			return null;			
		} // end of synchronized		
	}
			
	// signal a new job add
	public final void signal() {
		synchronized (queue) {
			hasPending = true;			
			// Wake up all threads waiting on the queue.
			queue.notifyAll(); 						
		}
	}
	
		
	@Override
	public void run() {
	    int totalMergedCount = 0;
	    
	    this.hasPending = true;
	    this.running = true;
	    
	    // A leftover output is removed first, because a later single-file round is merged into an
	    // existing output rather than moved. If the delete fails, the error is reported and the
	    // thread ends.
	    if (Files.exists(this.outputPath)) {
	    	try {
	    		Files.delete(this.outputPath);
	    	} catch (IOException e) {
	    		handler.onMergeError("Can not delete dest file: " + this.outputPath.toString());
	    		return;    		
	    	}
	    }
	    	    
        while(running) {
			synchronized(queue) {
				// Process all pending merge requests
				boolean active;
				int waitTime = 0;

				while(running) {
					active = false;
					while(hasPending || active) {
						hasPending = false;
						active = false;						
						// Each entry with a false active flag costs one 300 ms wait, and the lock
						// is released during it. waitTime counts these waits rather than real
						// time, so with a 1,200,000 ms timeout the 4001st wait of a round exceeds
						// it and drops the entry being waited on.
						for (int i=queue.size() - 1; i >= 0; i--) {
							FileEntry f = queue.get(i);							
							if (!f.active && running) {
								active = true;
								
								try {queue.wait(300); } catch(InterruptedException ee) {}
								waitTime += 300;	
								if (waitTime > timeoutMs) {									
									queue.remove(i);
									break;
								}
							}
						}						
					}
					
					// The round is merged only after a full poll interval (3889 ms) passes with no
					// enqueue or signal. Any such call sets hasPending and sends the loop back to
					// scanning.
					try {queue.wait(pollIntervalMs); } catch(InterruptedException ee) {}
					
					if (!hasPending) break;				
				}
				
				// For example, a first round with one file takes case 1 and is renamed. A later
				// one-file round finds the output present, is mapped to 2 and merges.
				int size = queue.size();
				boolean result = false;
				
				// A single file joins an earlier round's output through the merge below.
				switch(size == 1 && Files.exists(this.outputPath) ? 2 : size) {
					case 0:
						// Also reached after shutdown, which empties the queue; then only a timeout is reported.
						if (waitTime > timeoutMs) {
							handler.onMergeError("PDF converting timeout.");
						} else if (running) {
							handler.onMergeError("Input is null");
						}
						break;
					
					// A single file of the first round is moved into place with no PDF processing.
					case 1:
						FileEntry entry = queue.remove(0);
						Path p2 = entry.filePath;
						try {
							Files.move(p2, this.outputPath);
							result = true;
						} catch(IOException e) {
							result = false;
						}
							
						if (result) handler.onMergeFinished(this.outputPath.toString(), 1);
						else {
							handler.onMergeError("Can not change file name to " + this.outputPath.toString() + " from " + p2.toString());
						}				
						break;
						
					default:
							PDFMergerUtility merger = new PDFMergerUtility();
							// Only queued files are counted, not the earlier output, and the count
							// accumulates over rounds: two files and then one file report 3.
							totalMergedCount += queue.size();
							
							FileEntry entry2 = queue.remove(0);
							Path p = entry2.filePath;
							// The result is written under a random name beside the first entry's
							// file and replaces the output only after the merge succeeds.
							Path destFile = p.getParent().resolve(UUID.randomUUID().toString() + ".pdf");
							merger.setDestinationFileName(destFile.toString());
								
							List<Path> mergelist = new ArrayList<Path>();
							List<RandomAccessReadBuffer> list = new ArrayList<RandomAccessReadBuffer>();
							
							try {
							    // Source order sets page order: the previous output comes first,
							    // then the entries in the order they were enqueued.
							    if (Files.exists(this.outputPath)) {
								    RandomAccessReadBuffer rab = new RandomAccessReadBuffer(Files.newInputStream(this.outputPath));
								    merger.addSource(rab);
								    list.add(rab);
							    }
							    
							    RandomAccessReadBuffer rab = new RandomAccessReadBuffer(Files.newInputStream(p));
							    merger.addSource(rab);
							    list.add(rab);
							    mergelist.add(p);
								int n = queue.size();
								for(int i=0;i<n; i++) {
									Path tmpPath = queue.remove(0).filePath;
									mergelist.add(tmpPath);
									RandomAccessReadBuffer sourceRab = new RandomAccessReadBuffer(Files.newInputStream(tmpPath));
								    merger.addSource(sourceRab);
								    list.add(sourceRab);
								}
							    								
								merger.mergeDocuments(null);
								                               
								for (RandomAccessReadBuffer l : list) {
								    l.close();
								}
								list.clear();
																
						        // Inputs are deleted after merging. A failed delete is printed and
						        // skipped, not reported.
						        for (Path dp : mergelist) {
									try {
										Files.delete(dp);
									} catch(Throwable e) {
										e.printStackTrace();
									}
								}
						        mergelist.clear();
						        
								// If deleting the old output or moving the new file into place
								// fails, an error is reported and the thread ends.
								if (Files.exists(this.outputPath)) {
									try {
										Files.delete(this.outputPath);
										result = true;
									} catch(IOException e) {
										result = false;
									}
									
									if (!result) {
										handler.onMergeError("Can not dealte " + this.outputPath.toString());
										return;
									}
								}
							    
								try {
									Files.move(destFile, this.outputPath);
									result = true;
								} catch(IOException e) {
									result = false;
								}
								
								if (!result) {
									handler.onMergeError("Can not rename to " + this.outputPath.toString() + " from " + destFile.toString());
									return;
								}
				                                                                					
								// A short pause lets late files arrive. If any do, the finished
								// event is held back, and the next round merges them and reports
								// the running total.
								try {queue.wait(333); } catch(InterruptedException ee) {}
								if (!hasPending && queue.size() <= 0) {				            
					                handler.onMergeFinished(this.outputPath.toString(), totalMergedCount);
								}								
								  															
							} catch (Exception e) {
								// The failure is reported, but the loop continues with the next
								// round.
								e.printStackTrace();						
								handler.onMergeError(e.toString());
							}
						break;
				}
			    
			} // end of synchronized				
		}        	    
	}
		
	// Request stop
	public final void shutdown() {
		// Wakes any wait at once so the loop sees running turn false. Queued entries are dropped
		// and their files are left untouched.
		synchronized (queue) {
			this.running = false;
			hasPending = false;
			queue.clear();
			queue.notifyAll(); 			
		}
	}

}
