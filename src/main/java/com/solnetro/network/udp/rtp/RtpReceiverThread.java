/*
 * Receives RTP datagrams and forwards them to an RtpRouterThread that this thread owns, starts at
 * the top of run and shuts down in shutDown. Each pass takes a packet object from the router's
 * pool and fills it from the socket or, in the debug mirror modes, from the simulated network. It
 * then queues the packet to the router.
 */
package com.solnetro.network.udp.rtp;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.udp.debug_simulated.SimulatedNetwork;
import com.solnetro.video.SubVideoFrame;
import com.solnetro.video.VideoProcessor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpReceiverThread extends Thread {

	private static Logger logger = LoggerFactory.getLogger(RtpReceiverThread.class);

	private DatagramSocket socket;
	private RtpRouterThread rtpRouterThread;
	private boolean running;

	public RtpReceiverThread(final DatagramSocket socket) {
		super("RtpReceiverThread");
		this.socket = socket;
		// Built here but only started from run, so routing begins with receiving.
		this.rtpRouterThread = new RtpRouterThread();
	}

	@Override
	public void run() {

		if(Configurations.getInstance().isDebug()) {
			logger.debug("Starting receiver thread.....");
		}

		this.running = true;
		this.rtpRouterThread.start();

		while (running) {
			try {
				
				// Packets come from the router's shared pool, not a new allocation per datagram.
				final DatagramPacket received = RtpRouterThread.getRTPDatagramPacket();

				if(Configurations.debugScreenMode == MirrorMode.UDP) {
					SimulatedNetwork.receiveSimulatedUdpPacket(received);
				}
				else if(Configurations.debugScreenMode == MirrorMode.DivideAndSend) {
					// In DivideAndSend mode a simulated sub frame replaces the socket read and
					// goes straight to the video processor.
					final SubVideoFrame subVideoFrame = SimulatedNetwork.simulatedSubVideoFrameQueue.take();
					
					// participant 100 stands for the server
					VideoProcessor.saveScreenSubFrame(subVideoFrame, RunningConferenceManager
							.getInstance().getRunningConference().getParticipant(100));
					continue; /** we are not placing the receycled subVideoFrame here ..! **/
				}
				else {
					socket.receive(received);
				}

				rtpRouterThread.pushToRTPReceivedPacketsQueue(received);

			} catch (Exception e) {
				/** we care only when running (not terminated) and exception occurred **/
				if(this.running) {
					LoggerInterface.DroppedDetails.debug("Exception in UDP Receiver thread : {}",e.getMessage());
					logger.error("Exception in receiver", e);
				}
			}
		}

		if(Configurations.getInstance().isDebug()) {
			logger.debug("Receiver has stopped successfully.");
		}

	}
	
	public void shutDown() {
		running = false;
		try {
			interrupt();
		}
		catch(Exception e) { }
		// The reference is dropped after the router is stopped.
		this.rtpRouterThread.shutdown();
		this.rtpRouterThread = null;
		logger.warn("{} down successful", this.getName());
	}
}
