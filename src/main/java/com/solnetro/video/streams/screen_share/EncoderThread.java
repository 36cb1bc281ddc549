package com.solnetro.video.streams.screen_share;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.network.util.MonitorThread;
import com.solnetro.video.VideoConfiguration;
import com.solnetro.video.VideoFrame;
import com.solnetro.video.libraries.dlls.codec.vpx.Encoder;
import com.solnetro.video.libraries.dlls.codec.vpx.VPXEncConfig;
import com.solnetro.video.streams.screen_share.util.SizeUtil;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncoderThread extends Thread {

	private final Logger logger;

	private boolean running;

	private final LinkedBlockingQueue<VideoFrame> inputFrames;
	
	/**
	 * Milliseconds per frame, shared by every instance; seeded with the frame interval when run
	 * starts, then recomputed about once per second of frames.
	 */
	private static AtomicInteger average_time = new AtomicInteger(0);
	
	private final VideoConfiguration config;
	private Encoder encoder;

	public static int skipCount = 0;

	public static int getAverageTime() {
		return average_time.get();
	}
	public static final int VPX_CODEC_OK =0;

	public EncoderThread(final LinkedBlockingQueue<VideoFrame> inputFrames,final VideoConfiguration config) {
		super("VideoEncoder");
		logger = LoggerFactory.getLogger(getName());
		this.inputFrames = inputFrames;
		this.config = config;
	}

	@Override
	public void run() {

		final VPXEncConfig encConfig = config.getEncConfig();
		
		encoder = null;
		// The first setup must succeed, otherwise the thread returns without ever entering the
		// loop.
		final int res = initEncoder(encConfig);
		if (res == VPX_CODEC_OK) {
			logger.debug("{} started successfully", getName());
		} else {
			logger.error("Initializing encoder failed, exiting ...");
			return;
		}

		// Filled by each encode call: entries 0 to 2 hold the per-layer lengths read below and by
		// divideAndSend, and entry 3 holds the frame type (1 for I, 0 for P).
		final int[] encodedLengths = new int[4];
		long last_Iframe_timestamp = 0;
		int pframe_serial_num = 0;
		boolean skip_Pframe = false;
		double encoded_bandwidths[][]=new double[6][4];
		int averageTime_count=1,encoder_totalCall_time_for1sec=0;
		// Starting estimate is the frame interval, for example 1000 / 30 fps = 33 ms.
		average_time.set((1000/config.getFps()));
		running = true;
		while (running) {
			try {
				final VideoFrame frame;
				frame = inputFrames.take();
				
				// The encoder is configured for one frame size, so a frame of another size forces
				// a rebuild with the new width and height first.
				if(frame.getWidth()!=encConfig.getFrameWidth() || frame.getHeight()!=encConfig.getFrameHeight() || skipCount>0)
				{
					// A nonpositive dimension cannot configure the encoder, so the frame is
					// dropped and the stored size stays as it was.
					if(frame.getWidth()<=0||frame.getHeight()<=0){
						LoggerInterface.EncodeDetails.debug(" ** Re-Initializing encoder error,width : {} height : {} skip : {} t : {}",
								frame.getWidth(),frame.getHeight(),skipCount,frame.timestamp);
						VideoFrame.freeFrame(frame);
						continue;
					}
					
					encConfig.setFrameWidth(frame.getWidth());
					encConfig.setFrameHeight(frame.getHeight());
					
					final int res2 = initEncoder(encConfig);
					if (res2 == VPX_CODEC_OK) {
						LoggerInterface.EncodeDetails.debug(" ** Re-Initializing encoder Successful,width : {} height : {} skip : {} t : {}",
								frame.getWidth(),frame.getHeight(),skipCount,frame.timestamp);
						logger.debug("{} started successfully again", getName());
					} else {
						LoggerInterface.EncodeDetails.debug(" ** Re-Initializing encoder failed,width : {} height : {} skip : {} t : {}",
								frame.getWidth(),frame.getHeight(),skipCount,frame.timestamp);
						logger.info("Re-Initializing encoder failed, exiting ...");
						return;
					}
				}
				
				// Timing starts here, so the total measured below covers encoding plus
				// distribution.
				final long encodeStart = System.nanoTime();
				// Holding the monitor keeps shutdown from destroying the encoder during encode;
				// running and encoder are checked again because shutdown may have already run.
				synchronized (this) {
					if (!running || encoder == null) {
						VideoFrame.freeFrame(frame);
						continue;
					}
					encoder.encode(frame.data, frame.offset, 0, 200000L, encodedLengths);
				}
				final long encodeEnd = System.nanoTime();
				frame.frameType=encodedLengths[3];
				if(frame.frameType==1)//is I frame
				{
					last_Iframe_timestamp=frame.timestamp;
					pframe_serial_num=0;
				}else if(frame.frameType==0) { //is P frame 
					
					frame.parent_Iframe_timestamp=last_Iframe_timestamp;
					pframe_serial_num++;
					frame.pFrameIndex = pframe_serial_num;
					if(pframe_serial_num>4) {
						LoggerInterface.EncodeDetails.debug("{}:  ** pFrameIndex > 4 t : {} pFrameSerial : {}",frame.frameType,frame.timestamp,frame.pFrameIndex);
					}
				}
				
				
				
				frame.len = 0;
				boolean skipFrame=false;
				// The bound is inclusive: with a maximum resolution of 2, layers 0, 1 and 2 are
				// added into frame.len.
				for (int i = 0; i <= config.getMaxResolution(); i++) {
					
					frame.len += encodedLengths[i];
					if (Configurations.debugScreenMode == MirrorMode.Encoding) {
						frame.encoded_lengths.get(i).get(0).set(encodedLengths[i]);
					}
					
					encoded_bandwidths[pframe_serial_num][i]=encodedLengths[i];
					encoded_bandwidths[5][i]+=encodedLengths[i];
					
					if(encodedLengths[i]<=0)
						LoggerInterface.EncodeDetails.debug("{}:  ** Encoded length <= 0 for,t : {}",frame.frameType,frame.timestamp);
				}
				encoded_bandwidths[pframe_serial_num][3]=frame.len;
				encoded_bandwidths[5][3]+=frame.len;
				
				LoggerInterface.EncodedSize.debug("{}: VideoFrame size : {} KBits (0: {},1: {},2: {}),t : {}",
						frame.frameType,SizeUtil.get_kbps(encoded_bandwidths[pframe_serial_num][3]),SizeUtil.get_kbps(encoded_bandwidths[pframe_serial_num][0])
						,SizeUtil.get_kbps(encoded_bandwidths[pframe_serial_num][1]),SizeUtil.get_kbps(encoded_bandwidths[pframe_serial_num][2]),frame.timestamp);
				if(pframe_serial_num==4) {
				LoggerInterface.EncodedSize.debug("-----------------------------------------------------------------------------------------------");
				LoggerInterface.EncodedSize.debug("Encoder Stream : {} KBits/sec (0: {},1: {},2: {}),t : {}",SizeUtil.get_kbps(encoded_bandwidths[5][3]),SizeUtil.get_kbps(encoded_bandwidths[5][0])
						,SizeUtil.get_kbps(encoded_bandwidths[5][1]),SizeUtil.get_kbps(encoded_bandwidths[5][2]),frame.timestamp);
				LoggerInterface.EncodedSize.debug("-----------------------------------------------------------------------------------------------");
				Arrays.fill(encoded_bandwidths[5],0);
				}
				
				if(skipFrame) {
					
					skipCount++;
					if(frame.frameType==1)
						skip_Pframe=true;
				
					LoggerInterface.EncodeDetails.debug("{}:  ** skipped frame encoded_lengths : {} t : {}",frame.frameType,Arrays.toString(Arrays.copyOfRange(encodedLengths, 0, 3)),frame.timestamp);
					Arrays.fill(encodedLengths,0);
					VideoFrame.freeFrame(frame);
					continue;
				}else if(frame.frameType==0 && skip_Pframe) {
					LoggerInterface.EncodeDetails.debug("{}:  ** skipped P frame (relevant I frame dropped) encoded_lengths : {} t : {}",frame.frameType,Arrays.toString(Arrays.copyOfRange(encodedLengths, 0, 3)),frame.timestamp);
				
					Arrays.fill(encodedLengths,0);
					VideoFrame.freeFrame(frame);
					continue;
				}else if(frame.frameType==1){
					if(skip_Pframe)
						skip_Pframe=false;
					skipCount=0;
				}
				
				
				

				if (Configurations.getInstance().isLogSSDebug()) {

				}

				// Reports the total and the three layer lengths of this frame to the network
				// monitor.
				MonitorThread.addEncodedBytes(0, frame.len, encodedLengths[0], encodedLengths[1], encodedLengths[2]);

				if (Configurations.debugScreenMode == MirrorMode.Encoding) {
					LoggerInterface.EncodeDetails.debug("{}: Encoded (MirrorMode=Encoding) encodedLengths: {} t: {}",frame.frameType,frame.encoded_lengths,frame.timestamp);
					// In this mode the frame goes to the local decoder instead of the network, and
					// the loop moves on without freeing it or updating the timing figures.
					DecoderThread.offerFrame(frame);
					continue;
				} else {
					ScreenShareManager.getInstance().divideAndSend(frame, config.getMaxResolution(), encodedLengths);
				}
				// Once more than fps frames have been counted, roughly one second, the average
				// becomes the summed milliseconds divided by fps.
				if(averageTime_count > config.getFps()) {
					average_time.set( encoder_totalCall_time_for1sec/ config.getFps());
					if(inputFrames.size()>config.getFps())
					{
					//a backlog in the queue raises the average time in proportion
					float multiplyer = (inputFrames.size()-config.getFps());
					multiplyer/=(config.getFps()*2);
					float adjustment = (average_time.get()*multiplyer);
					average_time.addAndGet(((int)adjustment));
					}
					averageTime_count=1;
					encoder_totalCall_time_for1sec=0;
					}
				averageTime_count++;
				final long total_encodeEnd = System.nanoTime();
				// The elapsed time in milliseconds, including distribution, is added to this
				// second's total.
				encoder_totalCall_time_for1sec += (int)(total_encodeEnd - encodeStart)/ 1000000;
				
				LoggerInterface.EncodeTime.debug("{}: max res: {} len: {} enc_t: {} total_enc_t {} queue : {} t: {} {}",
						frame.frameType,config.getMaxResolution(),(frame.len+"          ").substring(0,10),((encodeEnd - encodeStart) / 1000000+"     ").substring(0,5),
						((total_encodeEnd - encodeStart) / 1000000+"     ").substring(0,5),inputFrames.size(),frame.timestamp,(averageTime_count==2?(" avg_t: "+average_time.get()):"total_enc_1s_t: "+ encoder_totalCall_time_for1sec));
				
				// Clearing the lengths stops stale values from carrying into the next frame, and
				// the frame goes back to its pool.
				Arrays.fill(encodedLengths,0);
				VideoFrame.freeFrame(frame);

			} catch (final Exception e) {
				// Exceptions raised after shutdown, such as the interrupt that ends take, are not
				// logged.
				if (running) {
					logger.error("Exception while encoding ", e);
				}
			}
		}
	}

	/**
	 * Destroys any existing encoder, builds a new one from encConfig and returns the initiate
	 * result, where 0 means success. It is synchronized with the encode block, so a rebuild never
	 * overlaps an encode.
	 */
	private synchronized int initEncoder(final VPXEncConfig encConfig) {
		int res=-1;
		if(encoder !=null) {
			 res = encoder.destroy();
			 encoder=null;
			if(res != 0) {
				LoggerInterface.EncodeDetails.debug(" ** Couldn't destroy existing encoder in a encoder thread from initEncoder,error code : {} ",res);
			}
		}else {
			LoggerInterface.EncodeDetails.debug("-1 ** New encoder initialized from encoder thread");
		}
		final long start = System.currentTimeMillis();
		System.out.println("starting VideoEncoder");
		encoder = new Encoder();
		System.out.println("setting params for VideoEncoder");
		encoder.setParam(encConfig);
		try {
			System.out.println("initiating VideoEncoder");
			 res = encoder.initiate();
		} catch (Exception e) {
			logger.error("Exception while initiating encoder", e);
			shutdown();
		}
		if (res == VPX_CODEC_OK) {
			logger.info("Initialized encoder date_time required {} ms. {}", (System.currentTimeMillis() - start),
					encConfig);
		} else {
			logger.info("Initializing encoder failed");
		}
		return res;
	}


	/**
	 * Clears running, waits 200 ms so an encode in progress can finish, destroys the encoder under
	 * the monitor, then interrupts the thread to wake a blocked take.
	 */
	public void shutdown() {
		running = false;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		synchronized (this) {
			if (encoder != null) {
				int res =-1;
				logger.error("before destroy : "+running);
				 res = encoder.destroy(); 
				logger.error("after destroy : "+running);
			 
				if(res != 0) {
					LoggerInterface.EncodeDetails.debug("  ** Couldn't destroy existing Encoder in shutdown(),error code : {} ",res);
				}else {
					LoggerInterface.EncodeDetails.debug(" ** Successfully destroyed encoder in encoder thread from shutdown");
					// The reference is dropped only when destroy succeeds.
					encoder=null;
				}
			}
		}
		interrupt();
		logger.warn("{} stopped successfully.", getName());
	}

}
