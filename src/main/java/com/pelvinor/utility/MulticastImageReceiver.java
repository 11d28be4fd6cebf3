/*
 * Receives images over UDP port 5354 and rebuilds each one from numbered 1024-byte chunks. It
 * joins the multicast group named by a string resource, or binds straight to that address when it
 * is not a multicast one. The single instance is built at class load, and its constructor starts a
 * thread that calls receiveLoop again and again with 500 ms pauses. Each pass opens a socket,
 * reads until a second goes by with no packet or an exception occurs, then closes it, and passes
 * do nothing until getInstance has supplied a Context. A finished image becomes two files in the
 * drag directory, its bytes and a trailing block ending in .dat, and the public fields keep the
 * values of the latest header.
 */
package com.pelvinor.utility;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class MulticastImageReceiver {

	private boolean debugLogging = false;
	private boolean traceEnabled = false;
	/**
	 * Passed to the listener and kept in connectionState: OPEN on every packet received, CLOSE on
	 * a timeout or exception, RECEIVED once both files of an image are written.
	 */
	public static final int CONNECTION_CLOSE = 101;
	public static final int CONNECTION_OPEN = 100;
	public static final int CONNECTION_RECEIVED = 102;	//when a complete image is received
	private boolean paused = false;
	private boolean running = false;
	private static int socketTimeoutMs = 1000;
	private static int packetSize = 1050; // max packet size 1050 bytes
	private static int headerSize = 26; // header size of each packet
	/**
	 * Image bytes per datagram: 1050 - 26 = 1024, which is also the offset step between chunks in
	 * the image buffer.
	 */
	private static int payloadSize = packetSize - headerSize;
	private int headerPadding = 2; //length field between image data and xml data
	private Thread pollThread;
	private static MulticastImageReceiver instance = new MulticastImageReceiver();
	public long imageId = 0; // id of current downloaded image
	public long imageSeq = 0; //image sequence number
	public long touchState = 0;
	public long showingId = 0; //stores the id of picture a user is dragging
	private boolean stopRequested = false;
	private WifiManager.MulticastLock multicastLock = null;
	private static Context appContext;
	public Map<Long,String> imageTimestamps; //image sequence number to showing id and receive time
	public long lastPacketTime;	//last time when receiver receive a packet

	long unusedCounter = 0;
	private MulticastSocket socket = null;
	private InetAddress group = null;

	public int connectionState = CONNECTION_CLOSE;
	public interface ReceiveStatusListener {
		 void onStatus(int status);
	}
	private ReceiveStatusListener statusListener= null;

	private MulticastImageReceiver() {
		File dir = new File(StoragePaths.dragDir);

		if (!dir.exists())
			dir.mkdirs();
		this.startPolling();
	}

	/**
	 * Creates the thread only once per instance; the thread never exits and sleeps 500 ms after
	 * each receiveLoop return, whether the pass ended on a timeout, an exception or at once for
	 * lack of a context.
	 */
	public void startPolling() {
		if(this.pollThread == null) {
			this.pollThread =  new Thread() {
				@Override
				public void run() {
					while(true) {
						MulticastImageReceiver.this.receiveLoop();
						try {
							sleep(500L);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
					}
				}
			};
			this.pollThread.start();
		}
	}

	public synchronized void receiveLoop() {

		stopRequested = false;
		group = null;
		socket = null;

		if (appContext != null)
		{
			WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			// Taken on the first pass that has a context and kept for later passes, since nothing
			// here releases it.
			if (multicastLock == null) {
				multicastLock = wifi.createMulticastLock("mylock");
				multicastLock.acquire();
			}

			try
			{
				/*Set IP*/
				// The signage's group is a setting; an address that is not a multicast group (this
				// machine, in test runs) is listened on directly and nothing is joined.
				group = InetAddress.getByName(appContext.getString(R.string.multicast_group));
				int port = 5354;
				socket = group.isMulticastAddress() ? new MulticastSocket(port) : new MulticastSocket(new InetSocketAddress(group, port));
				socket.setSoTimeout(socketTimeoutMs);
				if (group.isMulticastAddress())
					socket.joinGroup(group);
				if (traceEnabled) Logger.logError("DRAGGING", Thread.currentThread().getStackTrace()[2].getClassName() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				// buffers of the images being downloaded, keyed by "imageId_imageSeq"
                Map<String, ImageBuffer> fileBufferList = new HashMap<String, ImageBuffer>();
				// This map and fileBufferList are new each pass, so images still incomplete when a
				// pass ends are dropped and need all their datagrams again.
				imageTimestamps = new HashMap<Long, String>();
				if(debugLogging)Logger.logWarn("finish", "finish="+stopRequested);
				while (stopRequested == false)
				{
					byte[] b = new byte[packetSize];
					DatagramPacket packet = new DatagramPacket(b, b.length);
					try
					{	   
	
						if (traceEnabled) Logger.logError("DRAGGING", Thread.currentThread().getStackTrace()[2].getClassName() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
						
						socket.receive(packet);
						if (traceEnabled) Logger.logError("DRAGGING", Thread.currentThread().getStackTrace()[2].getClassName() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
						
						
						if(statusListener!=null){
                            statusListener.onStatus(CONNECTION_OPEN);
                        }
						connectionState = CONNECTION_OPEN;

	
						byte[] content = packet.getData();
						lastPacketTime = System.currentTimeMillis();
						if (content != null) {
							// A 10-byte packet carries touch data only: bytes 3-6 are showingId
							// with the low byte first, imageSeq is 9 bits with byte 7 as its top 8
							// and the top bit of byte 8 as its lowest, and touchState is the low 7
							// bits of byte 8 above the top 2 bits of byte 9; e.g. bytes 7 and 8 of
							// 0x01 and 0x80 give imageSeq 3.
							if(packet.getLength()==10){		// touch info packet
								//record the id of image that user is dragging
								showingId= (long) (
										((long)(content[6]& 0xff)<<24) |
												((long)(content[5]& 0xff)<<16) |
												((long)(content[4]& 0xff)<<8) |
												(long)(content[3]& 0xff));
								if(debugLogging)Logger.logWarn("Touch", "showing 10"+showingId);
								imageSeq = (content[8] & 0x80) >> 7 | (content[7] & 0xff) << 1;
								touchState= (content[9]&0xC0)>>6 | (content[8] & 0x7f)<< 2;
							}else{
								// Image datagram header, low byte first throughout: bytes 3-6
								// imageId, 7-8 total datagrams, 9-10 this datagram's index, 11-14
								// total image size, 15-18 showingId, then imageSeq and touchState
								// packed in bytes 19-21 as a touch packet packs bytes 7-9; image
								// data starts at byte 26.
								imageId = (long) (content[6] & 0xff) << 24 | (long) (content[5] & 0xff) << 16
										| (long) (content[4] & 0xff) << 8 | (content[3] & 0xff) ;

								int totalDatagrams	= (content[8] & 0xff) << 8| (content[7] & 0xff) ; //Total packets of the image
								int datagramNumber	= (content[10] & 0xff) << 8 | (content[9] & 0xff) ;//Seq number of this packet
								int totalImageSize	= (content[14] & 0xff) << 24 |(content[13] & 0xff) << 16
														| (content[12] & 0xff) << 8 | (content[11] & 0xff);// Total size of the image
								// Holds the whole image size; addDatagram derives this datagram's
								// share from it and the index.
								int datasizeInPacket= totalImageSize;
								showingId= (long) (
										((long)(content[18]& 0xff)<<24) |
												((long)(content[17]& 0xff)<<16) |
												((long)(content[16]& 0xff)<<8) |
												(long)(content[15]& 0xff));
								imageSeq = (content[20] & 0x80) >> 7 | (content[19] & 0xff) << 1;
								touchState= (content[21]&0xC0)>>6 | (content[20] & 0x7f)<< 2;

								// Drops headers that cannot be indexed or filled: the index must
								// be below the total and the size between 0 and total*1024, e.g.
								// at most 3072 bytes for 3 datagrams; a size whose byte 14 has its
								// top bit set reads as negative and is dropped.
								if (totalDatagrams <= 0 || datagramNumber >= totalDatagrams
										|| totalImageSize < 0 || totalImageSize > (long) totalDatagrams * payloadSize) {
									if(debugLogging)Logger.logWarn("datagram", "inconsistent datagram header");
									continue;
								}

								String imgPathToWrite = StoragePaths.dragDir + imageId + "_" + imageSeq;
                                imageTimestamps.put(imageSeq, showingId + "_" + lastPacketTime);
								if(debugLogging)Logger.logWarn("lalala", "file not exists");
								// Keyed by both imageId and imageSeq, so the same id sent under
								// another sequence number builds a separate image.
								String imagePathIDKEY = Long.toString(imageId) + "_" + Long.toString(imageSeq);
								//current image hasn't been downloaded yet
								if (!fileBufferList.containsKey(imagePathIDKEY))
								{

									fileBufferList.put(imagePathIDKEY, new ImageBuffer(new int[totalDatagrams]));

									if(debugLogging)Logger.logWarn("lalala", "URI not exits!!!!!");
								}else if(fileBufferList.get(imagePathIDKEY).isDatagramCollected.length != totalDatagrams){
									fileBufferList.put(imagePathIDKEY, new ImageBuffer(new int[totalDatagrams]));
								}
								final ImageBuffer currentFileBuffer = fileBufferList.get(imagePathIDKEY);
								// Slots already flagged are skipped, so repeated datagrams neither
								// copy data again nor advance the count.
								if (currentFileBuffer.isDatagramCollected[datagramNumber] == 0) {
									// The image buffer is sized once from the header, by the first
									// datagram allowed to do so; a last datagram that arrives
									// before any other finds no buffer, is neither stored nor
									// flagged, and is taken only when it comes again.
									if(currentFileBuffer.dataByteArray == null){
										if(datagramNumber != totalDatagrams-1 || totalDatagrams == 1) //all but the last init it; a one-datagram image inits on its only one
											currentFileBuffer.allocateDataBuffer(totalImageSize);
									}
									if(currentFileBuffer.dataByteArray != null){
										// The slot is flagged only if addDatagram advanced the
										// count; an early return on a length check leaves the slot
										// open for a resend.
										int storedBefore = currentFileBuffer.storedDatagramNumber;
										currentFileBuffer.addDatagram(content, datagramNumber, datasizeInPacket, totalDatagrams);
										if (currentFileBuffer.storedDatagramNumber != storedBefore)
											currentFileBuffer.isDatagramCollected[datagramNumber] = 1;
									}else{
										if(debugLogging)Logger.logInfo("lalala", "currentFileBuffer.dataByteArray == null");
									}
								}else{
									if(debugLogging)Logger.logInfo("lalala", "currentFileBuffer.isDatagramCollected[datagramNumber] != 0, " + currentFileBuffer.isDatagramCollected[datagramNumber]);
								}
								if(debugLogging)Logger.logWarn("lalala", "Current Downloading Image:" + imageId + ", Stored Datagram progress:" + currentFileBuffer.storedDatagramNumber + " / " + totalDatagrams + ", datagram seq no.: " + datagramNumber+" size"+datasizeInPacket + "showingURI  "+showingId);
								// write to file if the whole image has been downloaded
								
								if (currentFileBuffer.storedDatagramNumber == totalDatagrams) {
									FileOutputStream fos = new FileOutputStream(imgPathToWrite);
									try {
										fos.write(currentFileBuffer.dataByteArray);
									} finally {
										fos.close();
									}

									String icomFileName=StoragePaths.dragDir + imageId + "_" + imageSeq+".dat";

									FileOutputStream com = new FileOutputStream(icomFileName);
									try {
										Logger.logError("received file","file="+new String(currentFileBuffer.xmlDataByteArray));
										com.write(currentFileBuffer.xmlDataByteArray);
									} finally {
										com.close();
									}

									// Removing the entry lets a later datagram with the same id
									// and sequence start a new image instead of being skipped as a
									// repeat.
									fileBufferList.remove(imagePathIDKEY);
									if(statusListener!=null){
                                        statusListener.onStatus(CONNECTION_RECEIVED);
                                    }
								}
							}
						} else {
							if(debugLogging)Logger.logWarn("datagram", "datagram == null");
						}
						
					}

					catch(SocketTimeoutException ex)
					{ //timeout
						if (traceEnabled) ex.printStackTrace();
						// A second without any packet ends the pass: the state goes to CLOSE, the
						// listener hears it, and the break leads to the finally block; the thread
						// opens a new socket 500 ms later.
						connectionState = CONNECTION_CLOSE;
						if(statusListener!=null){
                            statusListener.onStatus(CONNECTION_CLOSE);
                        }
						if (traceEnabled) Logger.logError("DRAGGING", Thread.currentThread().getStackTrace()[2].getClassName() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
						break;
					}
				}
			}
			catch(Exception e)
			{
				if (traceEnabled) e.printStackTrace();
				// Any other failure, such as a bad group address, a socket error or a failed file
				// write, also ends the whole pass with CLOSE.
				connectionState = CONNECTION_CLOSE;
				if(statusListener!=null){
                    statusListener.onStatus(CONNECTION_CLOSE);
                }
			}
			finally
			{
				if (socket != null) {
					try {
						if (group.isMulticastAddress())
							socket.leaveGroup(group);
						socket.close();
						if (traceEnabled) Logger.logError("DRAGGING", Thread.currentThread().getStackTrace()[2].getClassName() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
					} catch (IOException e) {
						if (traceEnabled) Logger.logError("DRAGGING", Thread.currentThread().getStackTrace()[2].getClassName() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
					}
				}
			}
			if (traceEnabled) Logger.logError("DRAGGING", Thread.currentThread().getStackTrace()[2].getClassName() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
	}

	/**
	 * Stores the context in a static field on every call, so later passes use the last caller's
	 * context; the same instance is always returned.
	 */
	public static MulticastImageReceiver getInstance(Context arct) {
		appContext = arct;
		return instance;
	}

	public void clearCache() {
		AppFileUtil.createDirectory(StoragePaths.dragDir);
		AppFileUtil.deleteRecursively(new File(StoragePaths.dragDir));
	}

    public void setStatusListener(ReceiveStatusListener listener){
        this.statusListener = listener;
    }
    class ImageBuffer {
		public int[] isDatagramCollected; // 0: not collected   1: collected
		public int storedDatagramNumber = 0;
		public byte[] dataByteArray = null; // use for storing image data
		public byte[] xmlDataByteArray = null;
		public ImageBuffer(int[] isDatagramCollected) {
			this.isDatagramCollected = isDatagramCollected;
			for (int i = 0; i < isDatagramCollected.length; i++) {
				isDatagramCollected[i] = 0;
			}
		}
		
		/**
		 * Copies this datagram's image bytes to offset index*1024. E.g. a 2500-byte image in 3
		 * datagrams: indexes 0 and 1 carry 1024 bytes each, index 2 carries 2500 - 2048 = 452
		 * bytes at offset 2048, then a 2-byte big-endian length at bytes 478-479 and that many
		 * trailing bytes from byte 480. It returns without counting when a length would run past
		 * the 1050-byte buffer.
		 */
		public void addDatagram(byte[] content, int datagramNumber, int datasizeInPacket, int totalDatagrams) {
			if(debugLogging)Logger.logWarn("lalala", "function used");

			int dataByteLeaveDivisible = 0;

			// number of image bytes carried by this packet
			if (datasizeInPacket - payloadSize * datagramNumber >= payloadSize) {
				dataByteLeaveDivisible = payloadSize;
			} else {
				if (datasizeInPacket < payloadSize) { //whole image is in one packet
					dataByteLeaveDivisible = datasizeInPacket;
				} else { //last one: not divisible, deal with # of bytes left
					dataByteLeaveDivisible = datasizeInPacket - payloadSize * datagramNumber;
				}
			}
			if (datagramNumber == totalDatagrams-1) {
                if(debugLogging)Logger.logWarn("lalala", "last one");

                // ceil(size / 1024) equal to the total means the last datagram holds image bytes
                // followed by the trailing block; 2500 bytes gives ceil(2.44) = 3.
                int numberofframe = (int) Math.ceil(datasizeInPacket / (float) payloadSize);

                if(numberofframe == totalDatagrams) {
                    if(debugLogging)Logger.logWarn("lalala", "original numbe " + numberofframe);
                    System.arraycopy(content, headerSize, dataByteArray, payloadSize * datagramNumber, dataByteLeaveDivisible);

                    if(debugLogging)Logger.logWarn("lalala", "original numbe " + numberofframe);

                    if (headerSize + dataByteLeaveDivisible + headerPadding > content.length) {
                        return;
                    }
                    int xml_offset = ((content[headerSize+dataByteLeaveDivisible]&0xff) << 8) |
                            (content[headerSize+dataByteLeaveDivisible+1]&0xff);
                    if (xml_offset > content.length - headerSize - dataByteLeaveDivisible - headerPadding) {
                        return;
                    }
                    if(xmlDataByteArray == null) // initialization when occur first time
                        allocateXmlBuffer(xml_offset);
                    System.arraycopy(content, headerSize+dataByteLeaveDivisible+headerPadding, xmlDataByteArray, 0, xml_offset);
                }else{
                    if(debugLogging)Logger.logWarn("lalala", "else");
                    if (datasizeInPacket > content.length - headerSize) {
                        return;
                    }
                    if(xmlDataByteArray == null){
                        allocateXmlBuffer(datasizeInPacket);
                    }
                    System.arraycopy(content, headerSize, xmlDataByteArray, 0, datasizeInPacket);
                }

            } else {
                if(debugLogging)Logger.logWarn("lalala", "not last one" + headerSize +" "+datagramNumber + " "+dataByteLeaveDivisible);

                System.arraycopy(content, headerSize, dataByteArray, payloadSize * datagramNumber, dataByteLeaveDivisible);
            }
			this.storedDatagramNumber++;
            if(debugLogging)Logger.logWarn("lalala", "datagram +1 " + this.storedDatagramNumber);
		}

		public void allocateXmlBuffer(int offset) {
			xmlDataByteArray = new byte[offset];
			if(debugLogging)Logger.logWarn("lalala", "xml size " + offset);
		}

		public void allocateDataBuffer(int totalImageSize) {
			dataByteArray = new byte[totalImageSize];
			if(debugLogging) Logger.logWarn("lalala", "databyte initialized" + totalImageSize);
		}
	}
}
