package com.solnetro.video.streams.screen_share.util;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.core.util.logUtils.LoggerInterface;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FrameProcessor {

	private static final int I_FRAME_RESISTANCE_THRESHOLD = Integer.MAX_VALUE;
	/**
	 * The same rule for P frames rejected for being lower than lastIframe_height, applied to
	 * pframe_decreasingStreak.
	 */
	private static final int P_FRAME_RESISTANCE_THRESHOLD = Integer.MAX_VALUE;
	/**
	 * Number of recent frame sizes averaged by handlePFrameSequence before the oldest one is
	 * dropped.
	 */
	private static final int FRAME_ARRAY_THRESHOLD = 5;
    private static FrameProcessor instance = null;

    private static int lastIframe_height = 0;
    private static long lastIframe_time = 0 ;
    private static int pframe_decreasingStreak = 0 ;
    private static int iframe_decreasingstreak = 0;
	/**
	 * Ring buffer used with currentIndex and count by GE_MeanLatestFive_I_frameHeight.
	 */
	private static final int[] circular_lastFive_I_frame_height = new int[5];
	/**
	 * Paired FIFO windows holding the heights and widths behind the running means;
	 * handlePFrameSequence offers to and polls from both together, so they stay the same length.
	 */
	private static final Queue<Integer> pFrameHeightContainer = new LinkedBlockingQueue<>();
    private static final Queue<Integer> pFrameWidthContainer = new LinkedBlockingQueue<>();

    /**
     * Starting means used before any size is recorded; isShowFrame_light compares against these
     * until isShowFrame updates them.
     */
    private static int pMeanHeight = 1080;
    private static int pMeanWidth = 1920;
    
    private static  int currentIndex = 0;
    private static  int count = 0; // Tracks number of valid heights in the array
    
	private static final int[] pFramePresence = new int[5] ; // indices starts at 0
	
	/**
	 * Adds a size to the sliding window and returns whether the height reaches the updated mean.
	 * The first frame sets the mean outright. Until five are held, the mean becomes (new +
	 * mean*n)/(n+1): a mean of 1080 from one frame plus 540 gives (540+1080)/2 = 810. Once the
	 * window is full, the oldest entry is removed: (new + mean*5 - oldest)/5. Each step uses
	 * integer division, which truncates. With the configuration flag on, the method returns true
	 * and leaves the window untouched.
	 */
	private synchronized static boolean handlePFrameSequence(int height, int width, int frameType, long timestamp)
	{
		if (Configurations.onlyShowMaxExpectedResolution)
			return true;
		try
		{
			if (pFrameHeightContainer.isEmpty()) {
		        pMeanHeight = height;
		        pMeanWidth = width;
		        pFrameHeightContainer.offer(height);
		        pFrameWidthContainer.offer(width);
		        return true; 
		    }

		    if (pFrameHeightContainer.size() < FRAME_ARRAY_THRESHOLD) {
		        pMeanHeight = (height + (pMeanHeight * pFrameHeightContainer.size())) / (pFrameHeightContainer.size() + 1);
		        pMeanWidth = (width + (pMeanWidth * pFrameWidthContainer.size())) / (pFrameWidthContainer.size() + 1);
		        pFrameHeightContainer.offer(height);
        		pFrameWidthContainer.offer(width);
		    } else {
		        // Subtract the oldest height and add the new height
		        pMeanHeight = (height + (pMeanHeight * FRAME_ARRAY_THRESHOLD) - pFrameHeightContainer.poll()) / FRAME_ARRAY_THRESHOLD;
		        pMeanWidth = (width + (pMeanWidth * FRAME_ARRAY_THRESHOLD) - pFrameWidthContainer.poll()) / FRAME_ARRAY_THRESHOLD;
		        pFrameHeightContainer.offer(height);
        		pFrameWidthContainer.offer(width);
		    }
		}
		catch(Exception e)
		{
			// The exception is only printed, and the current mean is still compared below.
			e.printStackTrace();
		}
		
		return pMeanHeight <= height;
	}

	private static boolean shouldShowFrame(int height, int width, int frameType, long timestamp,int maxResolution)
	{
		if (Configurations.onlyShowMaxExpectedResolution)
			return maxResolution == 2;
		
		LoggerInterface.Others.debug("{}: height: {} width {} meanHeight {} meanWidth {} show {} t: {}", frameType, height, width,
								pMeanHeight, pMeanWidth,(pMeanHeight <= height) & (pMeanWidth <= width), timestamp);
		return (pMeanHeight <= height) & (pMeanWidth <= width);
	}
	
	private FrameProcessor(){reset_pFramePresence();}
	
	/**
	 * Lazily creates the single instance, and creating it clears pFramePresence; the object holds
	 * no state of its own because every field is static.
	 */
	public static FrameProcessor getInstance() {
        if (instance == null) {
            instance = new FrameProcessor();
        }
        return instance;
    }
	
	private static void reset_pFramePresence()
	{
		Arrays.fill(pFramePresence, 0);
	}
	
	/**
	 * Stores the value at currentIndex, advances the index modulo 5, and reports whether the value
	 * is at least the mean of the filled slots. count is capped at 5 and is at least 1 after the
	 * increment, so the division always has a nonzero divisor. For example, after 100 and then
	 * 200, count is 2, the sum is 300, the mean is 150 and the call returns true.
	 */
	private static boolean GE_MeanLatestFive_I_frameHeight(int currentValue) {
	    // Replace oldest value with the new one
		circular_lastFive_I_frame_height[currentIndex] = currentValue;

	    // Update count (max 5)
		count = Math.min(count + 1, 5);

	    // Calculate mean
	    int sum = 0;
	    for (int i = 0; i < count; i++) {
	        sum += circular_lastFive_I_frame_height[i];
	    }
	    int mean = sum / count;

	    // Move to next index in circular fashion
	    currentIndex = (currentIndex + 1) % 5;

	    // Check condition
	    return currentValue >= mean;
	}
	
	public static Boolean isShowFrame(long timestamp, int frameType, long parent_Iframe_timestamp, int pFrameSerial, int height, int width, int maxResolution)
	{
		boolean res; 
		if (pFrameSerial > 4)
			LoggerInterface.FrameShow.debug("{}: serial > 4 !! Current {} X {} t : {} pFrameSerial : {}",frameType, width,height,timestamp,pFrameSerial);
		
		if (frameType == 1)
		{
			pframe_decreasingStreak = 0;
			reset_pFramePresence();
			if (shouldShowFrame(height, width, frameType, timestamp,maxResolution))
			{
				iframe_decreasingstreak = 0;
				LoggerInterface.FrameShow.debug("{}: Current {} X {} : I frame showing,frameTime : %{}",frameType,width,height,timestamp);
				// Recording the time and height here makes P frames whose parent timestamp matches
				// this one eligible, and sets the height they must reach.
				lastIframe_time = timestamp;	
				lastIframe_height = height;	
				res = true;
			}
			else
			{
				// decide whether to show I frame even its low resolution
				iframe_decreasingstreak++;
				if (iframe_decreasingstreak <= I_FRAME_RESISTANCE_THRESHOLD)
				{
					LoggerInterface.FrameShow.debug("{}: Current {} X {} : I frame not showing (low res),frameTime : {}",frameType,width,height,timestamp);
					res = false;	
				}
				else
				{
					iframe_decreasingstreak = 0;
					LoggerInterface.FrameShow.debug("{}: Current {} X {} : I frame showing (passed resistance threshold),frameTime : {}",frameType,width,height,timestamp);
					lastIframe_time = timestamp;	
					lastIframe_height = height;
					res = true;
				}
			}
			
			handlePFrameSequence(height,width,frameType,timestamp);
			return res;
		}
		
		
		if (lastIframe_time != parent_Iframe_timestamp)
		{
			TimeHelper.logger.debug("** **p not showing, t : {}, parent_Iframe_t : {}, last Iframe : {}",timestamp,parent_Iframe_timestamp,lastIframe_time);
			LoggerInterface.FrameShow.debug("{}: Current {} X {} : P frame not showing (relevant I frame not present),frameTime : {},parent_Iframe_t : {},lastIframe : {},pFrameSerial : {},pFramePresence : {}",frameType,width,height,timestamp,parent_Iframe_timestamp,lastIframe_time,pFrameSerial,Arrays.toString(pFramePresence));
			return false;
		}
		
		if (pFrameSerial == 3)
		{
			if (pFramePresence[2] == 0)
			{
				TimeHelper.logger.debug("** **p not showing 3rd as 2nd p frame dropped, t : {}, last Iframe : {}, pFramePresence : {}",timestamp,lastIframe_time,Arrays.toString(pFramePresence));
				LoggerInterface.FrameShow.debug("{}: Current {} X {} : P frame not showing (its 3rd pframe and 2nd pframe got missed),frameTime : {},lastIframe : {},pFramePresence : {}",frameType,width,height,timestamp,lastIframe_time,Arrays.toString(pFramePresence));
				return false;
			}
		}
		

		// A P frame is shown only if it is not lower than the last shown I frame
		if (height >= lastIframe_height)
		{
			// Mark this serial as shown, clear the low-height streak, and add the size to the mean
			// window; the decision itself was already made from lastIframe_height.
			pFramePresence[pFrameSerial] = 1;
			pframe_decreasingStreak = 0;
			LoggerInterface.FrameShow.debug("{}: Current {} X {} : P frame showing,frameTime : {},pFramePresence : {}",frameType,width,height,timestamp,Arrays.toString(pFramePresence));
			handlePFrameSequence(height,width,frameType,timestamp);
			return true;
		}
		else
		{
			// decide whether to show pframe even its low resolution
			pframe_decreasingStreak++;
			if (pframe_decreasingStreak <= P_FRAME_RESISTANCE_THRESHOLD)
			{
				LoggerInterface.FrameShow.debug("{}: Current {} X {} : P frame not showing (low res),frameTime : {},pFramePresence : {}",frameType,width,height,timestamp,Arrays.toString(pFramePresence));
				return false;	
			}
			else
			{
				pFramePresence[pFrameSerial] = 1;
				pframe_decreasingStreak = 0;
				LoggerInterface.FrameShow.debug("{}: Current {} X {} : P frame showing (passed resistance threshold),frameTime : {},pFramePresence : {}",frameType,width,height,timestamp,Arrays.toString(pFramePresence));
				handlePFrameSequence(height,width,frameType,timestamp);
				return true;
			}
		}
	}
	
	/**
	 * Uses the same I-frame, parent and serial checks as isShowFrame, but P frames face the
	 * mean-size test instead of lastIframe_height. It updates no streak, no lastIframe_height and
	 * no sliding mean, so its means stay wherever isShowFrame or the starting values left them.
	 */
	public static Boolean isShowFrame_light(long timestamp, int frameType, long parent_Iframe_timestamp, int pFrameSerial, int height, int width,int maxResolution)
	{
		if (frameType == 1)
		{
			reset_pFramePresence();
			if (shouldShowFrame(height, width, frameType, timestamp,maxResolution))
			{
				LoggerInterface.FrameShow.debug("{}: Current {} X {} : I frame showing,frameTime : %{}",frameType,width,height,timestamp);
				lastIframe_time = timestamp;		
				return  true;
			}
			else
			{
				return  false;
			}
		}
		
		
		if (lastIframe_time != parent_Iframe_timestamp)
		{
			LoggerInterface.FrameShow.debug("{}: Current {} X {} : P frame not showing (relevant I frame not present),frameTime : {},parent_Iframe_t : {},lastIframe : {},pFrameSerial : {},pFramePresence : {}",frameType,width,height,timestamp,parent_Iframe_timestamp,lastIframe_time,pFrameSerial,Arrays.toString(pFramePresence));
			return false;
		}
		
		if (pFrameSerial == 3)
		{
			if (pFramePresence[2] == 0)
			{
				LoggerInterface.FrameShow.debug("{}: Current {} X {} : P frame not showing (its 3rd pframe and 2nd pframe got missed),frameTime : {},lastIframe : {},pFramePresence : {}",frameType,width,height,timestamp,lastIframe_time,Arrays.toString(pFramePresence));
				return false;
			}
		}
		
		if (shouldShowFrame(height, width, frameType, timestamp,maxResolution))
		{
			pFramePresence[pFrameSerial] = 1;
			LoggerInterface.FrameShow.debug("{}: Current {} X {} : P frame showing,frameTime : {},pFramePresence : {}",frameType,width,height,timestamp,Arrays.toString(pFramePresence));
			return true;
		}
		else
		{
			LoggerInterface.FrameShow.debug("{}: Current {} X {} : P frame not showing (low res),frameTime : {},pFramePresence : {}",frameType,width,height,timestamp,Arrays.toString(pFramePresence));
			return false;
		}
	}
	
	
	/**
	 * Runs test_case_1, printing each decision in call order.
	 */
	public static void main(String[] args) {
		test_case_1();
    }
	
	private static void test_case_1()
	{		
		System.out.println(isShowFrame_light(1200, 0, 1000, 2, 1080,1920, 2));
		System.out.println(isShowFrame_light(1600, 1, 0, 0, 540,960,1));
		System.out.println(isShowFrame_light(1800, 0, 1600, 1, 1920,1080, 2));
		System.out.println(isShowFrame_light(2000, 0, 1600, 2, 1920,1080, 2));
		System.out.println(isShowFrame_light(2200, 0, 1600, 3, 540,960, 1));
		System.out.println(isShowFrame_light(2400, 0, 1600, 4, 1920,1080, 2));
		
		System.out.println(isShowFrame_light(2600, 1, 0, 0,1920, 1080,2));
		System.out.println(isShowFrame_light(2800, 0, 2600, 1,540, 960,1));
		System.out.println(isShowFrame_light(3000, 0, 2600, 3,1920, 1080,2));
		System.out.println(isShowFrame_light(3200, 0, 2600, 4,1920, 1080,2));
		
		System.out.println(isShowFrame_light(3600, 0, 3400, 1,540, 960,1));
		System.out.println(isShowFrame_light(3800, 0, 3400, 2,1920, 1080,2));
		System.out.println(isShowFrame_light(4000, 0, 3400, 3,1920, 1080,2));
		
		
		System.out.println(isShowFrame_light(4400, 1, 0, 0,1920, 1080,2));
		System.out.println(isShowFrame_light(4600, 0, 4400, 1,1920, 1080,2));
		System.out.println(isShowFrame_light(4800, 0, 4400, 2,1920, 1920,2));
		System.out.println(isShowFrame_light(5000, 0, 4400, 3,1920, 1920,2));
		System.out.println(isShowFrame_light(5200, 0, 4400, 4, 1920, 1080,2));
	}
	
	
/**
 * Feeds a run of fixed sizes straight into handlePFrameSequence, enough to fill the five-entry
 * window and then slide it, with occasional smaller frames among larger ones.
 */
private static void test_case_2()
{
    long timstamp = 0;
    int r1080 =1080;
    int r540 = 540;
    int w540 = 960;
    int w1080 = 1920;
    
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080,0, timstamp);
   handlePFrameSequence(w540, r540, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);   
   handlePFrameSequence(w540, r540, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);
   handlePFrameSequence(w1080, r1080, 0, timstamp);   
   handlePFrameSequence(w540, r540, 0, timstamp);
   handlePFrameSequence(w540, r540, 0, timstamp);
   handlePFrameSequence(w540, r540, 0, timstamp);
   handlePFrameSequence(w540, r540, 0, timstamp);
   handlePFrameSequence(w540, r540, 0, timstamp);
   handlePFrameSequence(w540, r540, 0, timstamp);
   handlePFrameSequence(w540, r540, 0, timstamp);
   handlePFrameSequence(w540, r540, 0, timstamp);
}
	
}
