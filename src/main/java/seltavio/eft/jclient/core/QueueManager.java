package seltavio.eft.jclient.core;

import seltavio.eft.jclient.EFTApplet;
import seltavio.eft.jclient.http.EFTDownload;
import seltavio.eft.jclient.http.EFTUpload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * QueueManager manages TransferControllers, executing them on its own
 * thread.  The QueueManager is a Singleton and should be obtained via the
 * static getInstance() method.
 * <br/>
 * Each added TransferController is wrapped in a TransferStatus, given an ID
 * based on time and priority, and moved through three internal Maps which
 * represent the stages of the queue.
 * <ul>
 * <li>QUEUEIN - items in this queue have yet to be added to the actual 
 * execution queue and are buffered waiting for execution space to free.</li>
 * <li>QUEUE - items in this queue are added for execution or actively 
 * being executed.</li>
 * <li>QUEUEOUT - items in this queue represent items that have finished 
 * execution now only supplying outcome information.
 * </ul>
 * The number of items in QUEUE is bounded by the concurrency.
 */
public class QueueManager implements Runnable {
    
	private static final Log log = LogFactory.getLog(QueueManager.class);
	/**
	 * Static member representing the time in ms between executions of the run
	 * method in milliseconds by default 500.
	 */
	public static int SLEEPTIME = 500;
	/**
	 * Static member representing the high priority constant.
	 */
	public static int HIGH = 1;
	/**
	 * Static member representing the normal priority constant.
	 */
	public static int NORMAL = 0;
	/**
	 * Static member constant representing the QUEUEIN queue.
	 */
	public static int QUEUEIN = 0;
	/**
	 * Static member constant representing the QUEUE queue.
	 */
	public static int QUEUE = 1;
	/**
	 * Static member constant representing the QUEUEOUT queue.
	 */
	public static int QUEUEOUT = 2;
	/**
	 * Static member constant representing the default size of the 
	 * internal queue.
	 */
    public static int DEFAULTSIZE = 10;
    /**
     * Static member constant representing the maximum sequence.
     */
    public static int MAXSEQ = 1000;
    private static QueueManager instance = null;
	private int seq = MAXSEQ;
    private Map queue = null;
    private int queuesize = DEFAULTSIZE;
    private Map queuein = null;
    private Map queueout = null;
    /**
     * Starts true so the first getInstance() starts the queue thread.
     */
    private volatile boolean destroy = true;
    /**
     * The queue thread last started.
     */
    private Thread thread = null;
    
	private QueueManager() {
        // TreeMaps keep IDs in ascending order, so lower IDs (high priority, then earlier) are
        // moved and run first.
        queue = Collections.synchronizedMap(new TreeMap());
        queuein = Collections.synchronizedMap(new TreeMap());
        queueout = Collections.synchronizedMap(new TreeMap());
	}

	/**
	 * Static method used to get the singleton instance of a QueueManager.
	 * Starts the queue thread if it is not running.
	 * @return QueueManager, the singleton QueueManager instance.
	 */
	public static synchronized QueueManager getInstance() {
		if(instance == null) {
			instance = new QueueManager();
		}
		// Check the destroy flag
		if(instance.getDestroy() == true) {
			// A stopped thread may still be asleep; it ends before the next one starts, so only one
			// runs the queue.
			if(instance.thread != null) {
				try {
					instance.thread.join();
				} catch (InterruptedException e) {
					log.error(e);
				}
			}
			instance.setDestroy(false);
			instance.startThread();
		}
		return instance;
	}

	/**
	 * Sets concurrency or the bound on the number of concurrently
	 * executing TransferControllers in this QueueManager.
	 * @param concurrency int, concurrency / number of simultaneous 
     * connection.
	 */
	public synchronized void setConcurrency(int concurrency) {
		// Zero or negative falls back to DEFAULTSIZE rather than blocking all execution.
		if(concurrency > 0) {
			this.queuesize = concurrency;
		} else {
			// default
            this.queuesize = DEFAULTSIZE;
		}
	}

	private void startThread(){
		thread = new Thread(this);
		thread.start();
	}
	/**
	 * Returns the bound on the number of concurrently executing 
     * TransferControllers.
	 * @return int concurrency of concurrent TransferControllers.
	 */
	public int getConcurrency() {
		return queuesize;
	}

	/**
	 * Adds a TransferController to the queue for execution.
	 * @param tr TransferController to be added to the queue.
     * @param priority int, priority of this TransferController.
	 * @return long transferID, a unique ID associated with the
	 * TransferController added to the queue to manage uniqueness.
     * High priority items get a smaller ID so they are queued first.
	 */
	public synchronized long add(TransferController tr, int priority) {
		synchronized(queuein){
			TransferStatus ts = new TransferStatus(tr);
			
	        // The ID is milliseconds times MAXSEQ plus a 0-999 sequence, so up to 1000 adds per
	        // millisecond stay unique.
	        long l = System.currentTimeMillis();
	        l *= MAXSEQ;
			// seq starts at MAXSEQ so the first add wraps it to 0. Example: time 1700 ms, seq 5
			// gives 1700005.
			seq++;
	        if(seq >= MAXSEQ){
	        	seq = 0;
	        }
	        l += seq;
            Long seqid = null;
            if(priority == HIGH){
                // Subtracting 10000000 equals 10000 ms, so a high priority item sorts ahead of
                // normal items added within the previous ten seconds.
                seqid = new Long(l-10000000);
            } else {
                seqid = new Long(l);
            }
            // put() overwrites an existing key, so two IDs that collide lose the older item.
            queuein.put(seqid, ts);
            log.info(seqid.longValue()+" added to queuein");
            return seqid.longValue();
        }
	}

    /**
     * Adds a TransferController to the queue for execution using priority 
     * NORMAL.
     * @param tr TransferController to be added to the queue.
     * @return long a unique Id associated with the TransferController added
     * to the queue.
     */
    public synchronized long add(TransferController tr){
        return add(tr, NORMAL);
    }

	/**
	 * Cancels a TransferController in this QueueManager.
	 * Unless force is used, items uploading, downloading or compressing cannot be cancelled
	 * and a ClientException with error code CANNOTCANCELITEM is thrown.
	 * @param transferID long, the ID of the item to cancel.
     * @param force boolean, if set to true, the item is cancelled whatever its status.
	 * @throws ClientException, thrown with error code ITEMNOTFOUND if no
	 * item is found by the supplied ID, or CANNOTCANCELITEM.
	 */
	public synchronized void cancelItem(long transferID, boolean force) throws ClientException {
        // Throws ITEMNOTFOUND for an unknown ID, so tc below is never taken from a null status.
        TransferStatus ts = getStatus(transferID);
        TransferController tc = ts.getController();
        if(!force) {
            // Items in these states cannot be cancelled
            if(ts.getStatus() == TransferStatus.UPLOADING) {
                throw new ClientException(
                    "CANNOTCANCELITEM", String.valueOf(TransferStatus.UPLOADING));
            }
            if(ts.getStatus() == TransferStatus.DOWNLOADING) {
                throw new ClientException(
                    "CANNOTCANCELITEM", String.valueOf(TransferStatus.DOWNLOADING));
            }
            if(ts.getStatus() == TransferStatus.COMPRESSING) {
                throw new ClientException(
                    "CANNOTCANCELITEM", String.valueOf(TransferStatus.COMPRESSING));
            }
            // cancel() only signals the controller; the run loop moves the item to queueout once
            // its status changes.
            tc.cancel();
        } else {
            // Just cancel the damned thing...
            tc.cancel();
        }
        log.info(transferID+" cancelled");
	}

	/**
	 * Returns the number of items in the specified queue.
	 * @param which QUEUEIN, QUEUE or QUEUEOUT.
     * @return int the size of the queue, or -1 for an unknown queue.
	 */
    public synchronized int getQueueSize(final int which) {
        if(which == QUEUEIN){
            return queuein.size();
        } else if(which == QUEUE){
        	return queue.size();
        } else if(which == QUEUEOUT){
        	return queueout.size();
        }
        return -1;
    }
    
    /**
     * Returns the transfer IDs of the items in the specified queue.
     * @param which QUEUEIN, QUEUE or QUEUEOUT.
     * @return an EFTArrayList containing the transfer IDs of the items in
     *         the specified queue; empty for an unknown queue.
     */
    public synchronized List getQueueItems(final int which) {
        Iterator it = null;
        EFTArrayList rval =  new EFTArrayList();
                
        if(which == QUEUEIN){
        	synchronized (queuein) {
        		for(it = queuein.keySet().iterator(); it.hasNext();){
        			rval.add(it.next());
        		}           
        	}
        } else if(which == QUEUE){
        	synchronized (queue) {
                for(it = queue.keySet().iterator(); it.hasNext();){
                    rval.add(it.next());
                }    
            }
        } else if(which == QUEUEOUT){
            synchronized (queueout) {
                for(it = queueout.keySet().iterator(); it.hasNext();){
                    rval.add(it.next());
                }    
            }            
        }
        
        return rval;
    }
    
	/**
	 * Returns the TransferStatus object by the supplied ID.
	 * @param transferID long, ID of the item.
	 * @return TransferStatus, the TransferStatus object referenced by the 
	 * supplied TransferID.
	 * @throws ClientException, if the item is not found with the
	 * error code ITEMNOTFOUND.
	 */
	public synchronized TransferStatus getStatus(long transferID) throws ClientException {
        TransferStatus ts = lookup(transferID);
        if(ts != null) {
            return ts;
        }
        throw new ClientException("ITEMNOTFOUND");
	}

    // looks the item up in queuein, queue and queueout in turn
    private TransferStatus lookup(long transferID){
        // A requeued item keeps its ID, so the search order matters only while it moves between
        // maps.
        TransferStatus ts = (TransferStatus)queuein.get(new Long(transferID));
        if(ts == null) {
        	ts = (TransferStatus)queue.get(new Long(transferID));
        }
        if(ts == null) {
        	ts = (TransferStatus)queueout.get(new Long(transferID));
        }
        return ts;
    }

	/**
	 * QueueManager's thread execution method used for execution
	 * of queued TransferControllers.
	 */
	public void run() {
        Iterator i = null;
        ArrayList deletelist = null;
        while(!destroy) {
        	// Check Queue for space available...
        	if(queue.size() < queuesize){ 
                synchronized(queuein){
                    if(queuein.size() > 0) {
                        deletelist = new ArrayList(queuesize);
                        // Moves items in ID order until queue holds queuesize items; removal is
                        // deferred to avoid changing queuein while iterating.
                        for(i = queuein.keySet().iterator();
                            i.hasNext();) {
                            if((queuesize-queue.size()) > 0) {
                            	Long id = (Long)i.next();
                                TransferStatus ts = (TransferStatus)queuein.get(id);
                                // Add to delete list
                                deletelist.add(id);
                                // Add to queue
                                queue.put(id, ts);
                            } else {
                                break;
                            }
                        }
                        if(deletelist.size() > 0) {
                        	for(i = deletelist.iterator(); i.hasNext();) {
                        		Long delid = (Long)i.next();
                        		queuein.remove(delid);
                        	}
                        	deletelist.clear();
                        	deletelist = null;
                        }
                    }
                }
            }
        	
        	// Run THAT queue if items exist
        	synchronized(queue){
                if(queue.size() > 0) {
                    deletelist = new ArrayList(queuesize);
                    for(i = queue.keySet().iterator(); i.hasNext();) {
                    	Long id = (Long)i.next();
                        TransferStatus ts = (TransferStatus)queue.get(id);
                        // Check Status: WAITING starts the item, the listed statuses move it out of the queue
                        int status = ts.getStatus();
                        // begin() starts a waiting item and later passes see its new status.
                        if(status == TransferStatus.WAITING) {
                        	ts.begin();                        
                        } else if(status == TransferStatus.COMPLETED || 
                            status == TransferStatus.CANCELLED || 
                            status == TransferStatus.FAILED ||
                            status == TransferStatus.CRCFAILED ||
							status == TransferStatus.CRCUNATTAINABLE ||
							status == TransferStatus.UNKNOWN ||
							status == TransferStatus.TOOLONGPATH ||
							status == TransferStatus.SOCKET_IO ||
							status == TransferStatus.CRCFILELOCKED) {
                        	deletelist.add(id);

                            boolean cancelled = true;

							int status_failed = ts.getStatus();

							int autoRequeueCnt = EFTApplet.getAutoRequeueCnt();

							// With auto-requeue off every finished or failed item goes straight to
							// queueout.
							if(autoRequeueCnt > 0) {

								// requeue failed or, with CRC checking, CRC failed transfers
								if(
										(ts.getStatus() == TransferStatus.FAILED) ||
										(EFTApplet.isCRCCheck() && ts.getStatus() == TransferStatus.CRCFAILED)) {


									TransferController tc = ts.getController();

									if(tc instanceof EFTUpload) {
										EFTUpload u = (EFTUpload)tc;

										int cnt = u.getFailureCounter();

										// The item is requeued only while the controller's failure
										// counter is below the limit, bounding retries per
										// transfer.
										if(cnt < autoRequeueCnt) {
											if(status_failed == TransferStatus.FAILED)
												log.debug(" #### add the FAILED upload to the queuein <"+ u.getFileName()+">; cnt=" + Integer.toString(cnt));
											else
												log.debug(" #### add the CRCFAILED upload back to the queuein <"+ u.getFileName()+">; cnt=" + Integer.toString(cnt));
											cancelled = false;
										}
									}
									else if(tc instanceof EFTDownload) {
										EFTDownload u = (EFTDownload)tc;
										int cnt = u.getFailureCounter();

										if(cnt < autoRequeueCnt) {
											if(status_failed == TransferStatus.FAILED)
												log.debug(" #### add the FAILED download to the queuein <"+ u.getFileName()+">; " + " cnt=" + Integer.toString(cnt));
											else
												log.debug(" #### add the CRCFAILED download to the queuein <"+ u.getFileName()+">; " + " cnt=" + Integer.toString(cnt));

											cancelled = false;
										}
									}
								}
							}

                            if(cancelled) {
								queueout.put(id, ts);
								log.info(id+" added to queueout with status "+ts.getStatus());
							} else {
								// Reset to WAITING so the item is started again when it returns to the
								// queue; it keeps its ID and its queue position.
								ts.setStatus(TransferStatus.WAITING);
								queuein.put(id, ts);
							}
                        }
                    }
                    // Delete items from queue that are done
                    if(deletelist.size() > 0){
                        // Removal happens after iteration to avoid ConcurrentModificationException
                        // on the queue key set.
                        for(i=deletelist.iterator(); i.hasNext();){
                        	Long delid = (Long)i.next();
                        	queue.remove(delid);
                        }
                        deletelist.clear();
                        deletelist = null;
                    }
                }
            }      	
        	try {
				// Polling interval; status changes are seen up to SLEEPTIME ms late.
				Thread.sleep(SLEEPTIME);
			} catch (InterruptedException e) {
				log.error(e);
			}        	
        }
	}

    /**
     * Sets the flag that stops the queue thread.
     * @param destroy true to stop the queue thread.
     */
    public void setDestroy(boolean destroy) {
        // The field is volatile, so the loop sees a stop on its next pass.
        this.destroy = destroy;
    }

    /**
     * Returns whether the queue thread is stopped.
     * @return true if the queue thread is stopped or not started.
     */
    public boolean getDestroy() {
         return destroy;
    }

}
