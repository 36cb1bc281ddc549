/*
 * Parses queued RTP datagrams of one media kind on its own thread. Producers call
 * pushToRtpChannelQueue, which adds to an unbounded queue. run takes the packets one at a time,
 * looks up the client participant in the running conference, and hands the packet to the audio or
 * screen-video parser chosen by the type fixed at construction. When no conference is running, the
 * packet goes back to the RtpRouterThread pool instead. shutdown ends the loop by clearing the
 * flag and interrupting the blocked take.
 */
package com.solnetro.network.udp.rtp;

import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.core.util.SimpleByteArrayPrinter;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.utils.bytearray.ByteArrayUtil;

import java.net.DatagramPacket;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpParserThread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(RtpParserThread.class);
	
	/**
	 * Fixed for the thread's life and picks the switch branch in run for every packet.
	 */
	private final int rtpPacketType;
	private final LinkedBlockingQueue<DatagramPacket> rtpChannelPacketsQueue;
	/**
	 * Becomes true only once run starts, so isRunning reports false before start and after
	 * shutdown.
	 */
	private boolean running;
	
	public RtpParserThread(final int rtpPacketType) {
		// An out-of-range type is only logged, not rejected, so the thread is still built and each
		// packet then reaches the default branch in run.
		if(!isRtpPacketTypeOk(rtpPacketType)) {
			LoggerInterface.DroppedDetails.debug("invalid rtp Packet Type : {}",Integer.valueOf(rtpPacketType));
		}
		this.rtpPacketType = rtpPacketType;
		this.rtpChannelPacketsQueue = new LinkedBlockingQueue<DatagramPacket>();
	}
	
	/** 0 = audio, 1 = screen video, 2 = cam video **/
	private boolean isRtpPacketTypeOk(final int rtpPacketType) {
		return (rtpPacketType == 0 
				|| rtpPacketType == 1
				|| rtpPacketType == 2);
	}
	
	public int getRtpChannelPacketCount() {
		return this.rtpChannelPacketsQueue.size();
	}
	
	public void pushToRtpChannelQueue(final DatagramPacket rtpPacket) {
		// The queue has no capacity limit, so offer does not block the caller.
		this.rtpChannelPacketsQueue.offer(rtpPacket);
	}
	
	@Override
	public void run() {
		this.running = true;
		while(this.running) {
			final DatagramPacket taken;
			try {
				// Blocks until a packet arrives, and the interrupt sent by shutdown ends the
				// thread here.
				taken = this.rtpChannelPacketsQueue.take();
			} catch (InterruptedException e) {
				logger.error("Interrupt Exception during taking packet in rtp parser thread");
				return;
			} catch (NullPointerException e) {
				logger.error("NULL pointer Exception during taking packet in rtp parser thread");
				return;
			}
			
			final ClientParticipant clientParticipant = this.getParticipantByMediaID(taken);
			if(clientParticipant == null) {
				logger.debug("clientParticipant is null in rtp parser thread");
				/** no participant to deliver to, so the packet goes back to the pool **/
				RtpRouterThread.freeRTPDatagramPackets(taken);
				continue;
			}
			
			switch(rtpPacketType) {
			
			case 0 : // audio
				LoggerInterface.Test.debug("parsing audio packet length {} offset {} data.length {}", 
			            Integer.valueOf(taken.getLength()),
						Integer.valueOf(taken.getOffset()),
						Integer.valueOf(taken.getData().length));
				// The dump starts at index 0 and runs to offset plus length, so any bytes before
				// the offset are printed too.
				LoggerInterface.Test.debug(SimpleByteArrayPrinter.printHexArray(taken.getData(),0,taken.getOffset()+taken.getLength(),1,960));
				RtpPacketFactory.parseAudioPacket(taken,clientParticipant);
				break;
				
			case 1 : // screen video
				LoggerInterface.Test.debug("parsing screenvideo packet length {} offset {} data.length {}", 
			            Integer.valueOf(taken.getLength()),
						Integer.valueOf(taken.getOffset()),
						Integer.valueOf(taken.getData().length));
				LoggerInterface.Test.debug(SimpleByteArrayPrinter.printHexArray(taken.getData(),0,taken.getOffset()+taken.getLength(),1,960));
				RtpPacketFactory.parseScreenVideoPacket(taken,clientParticipant);
				break;
				
			case 2 : // cam video
				LoggerInterface.Test.debug("parsing camvideo packet (shouldn't) length {} offset {} data.length {}", 
						Integer.valueOf(taken.getLength()),
						Integer.valueOf(taken.getOffset()),
						Integer.valueOf(taken.getData().length));
				break;
				
			default :
				LoggerInterface.DroppedDetails.debug("invalid rtp Packet Type : {},shouldn't reach here ..!",Integer.valueOf(this.rtpPacketType));
			}
		}
	}
	
	/**
	 * Reads the media id as a 2-byte value at the packet's offset, and it stays 0 if the read
	 * throws. The id appears only in the drop log, and the participant returned is participant 100
	 * of the running conference, or null when none is running.
	 */
	private ClientParticipant getParticipantByMediaID(final DatagramPacket rtpPacket) {
		
		int mediaID = 0;
		try {
			// the media id occupies the first 2 bytes of the packet
			mediaID = ByteArrayUtil.getIntValue(rtpPacket.getData(), rtpPacket.getOffset(), 2);
		} catch (Exception e) {
			logger.error("Exception during getting media id in rtp parser thread");
		}
		
		if(!RunningConferenceManager.getInstance().isConferenceRunning()) {
			LoggerInterface.DroppedDetails.debug("Conference not conference,Media ID : {}",Integer.valueOf(mediaID));
			logger.warn("No Running Conference ..!");
			return null;
		}
		
		final ClientParticipant clientParticipant = RunningConferenceManager.getInstance()
				.getRunningConference().getParticipant(100);
		
		return clientParticipant;
	}

	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Clearing the flag alone would leave run blocked in take, and the interrupt wakes it so it
	 * returns. clear then discards any packets still waiting.
	 */
	public void shutdown() {
		this.running = false;
		this.interrupt();
		this.rtpChannelPacketsQueue.clear();
	}
}
