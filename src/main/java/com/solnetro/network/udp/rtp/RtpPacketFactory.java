/*
 * Builds outgoing media packets and parses incoming ones, all sharing a 4-byte header: a 2-byte
 * media id, a type byte and a payload count byte. For audio, buildAudioPacket finishes a packet in
 * place around encoded data that already sits at AUDIO_DATA_OFFSET. It then stores a copy through
 * AudioManager as a backup and appends earlier backups as redundant payloads. The parse methods
 * walk each length-prefixed payload in turn and hand each one to AudioProcessor or VideoProcessor.
 * They then return the datagram through RtpRouterThread. Video packets carry one sub frame plus
 * Reed-Solomon shard metadata.
 */
package com.solnetro.network.udp.rtp;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.AudioProcessor;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.core.util.SequenceUtilsExtend;
import com.solnetro.core.util.SimpleByteArrayPrinter;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.reed.solomon.shard.ShardMetadata;
import com.solnetro.utils.bytearray.ByteArrayUtil;
import com.solnetro.utils.sequence.SequenceUtils;
import com.solnetro.video.SubVideoFrame;
import com.solnetro.video.VideoProcessor;

import java.net.DatagramPacket;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpPacketFactory {
	private static final Logger logger = LoggerFactory.getLogger(RtpPacketFactory.class);

	/**
	 * Setting bit 7 gives the silence byte 0x80, which the parser tests with & 128.
	 */
	private static final int AUDIO_SILENCE_FLAG_BIT = 7;
	/**
	 * Written as the first shard metadata byte; the parser treats version 0 as having no slice
	 * fields.
	 */
	private static final int REED_SOLOMON_version = 1;

	/**
	 * The 4 header bytes plus the 12 metadata bytes written by
	 * appendSingleAudioFramePayloadMetadataToPacket give 16.
	 */
	public   static final int AUDIO_DATA_OFFSET = 16;
	public   static final int SCREEN_VIDEO_OFFSET = 29;

	/** Build an audio packet header with no audio payload */
	public static int  buildNullAudioDatagramPacket(byte[] data , int redundantCount) {
		// Writes only the 4-byte header, with a payload count of 0, so data needs at least 4 bytes
		// and the result is always 4.
		int startIndex = 0;
		int index = startIndex;

		index    = ByteArrayUtil.putValue(data, index, Configurations.getInstance().getMediaID(), 2);
		data[index++] = RtpPacketType.AUDIO;
		data[index++] = 0;  // no payload
		return (index - startIndex);
	}

	/**
	 * Needs encoded audio of frame.len bytes at offset 16 and room in frame.data for the redundant
	 * payloads. Example: with len 80 the main packet is 96 bytes; appending one 96-byte backup at
	 * offset 0 adds 92 bytes, which gives 188 bytes and a frame count of 2.
	 */
	public static int  buildAudioPacket(AudioFrameBytePacket  frame , int redundantCount ) {
		int startIndex = 0;
		int index = startIndex;

		index    = ByteArrayUtil.putValue(frame.data, index, Configurations.getInstance().getMediaID(), 2);
		frame.data[index++] = RtpPacketType.AUDIO;
		// The slot is reserved here and filled near the end, once the number of appended backups
		// is known.
		int frameCountIndex = index++;

		index = appendSingleAudioFramePayloadMetadataToPacket(index, frame);

		// The hex dump goes to the AudioSend debug log; frameCountIndexInStringBuilder marks where
		// the header dump ends, so the final count can be patched into the text later.
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\n\n");
		stringBuilder.append("*********************************************************************************************\n");
		stringBuilder.append("seq ").append(frame.sequenceNumber).append(" ( offset ").append(frame.offset).append(" + len ").append(frame.len).append(" = main_frame_total_len ").append(frame.offset + frame.len).append(")").append("\n");
		stringBuilder.append(SimpleByteArrayPrinter.printHexArray(frame.data,0,4,1, 960));

		final int frameCountIndexInStringBuilder = stringBuilder.length(); // in order to know from where to fetch the frameCount ( for seq : ) in string builder


		stringBuilder.append("(main frame metadata header ").append(4).append(" )").append("\n");

		//main audio frame
		stringBuilder.append(SimpleByteArrayPrinter.printHexArray(frame.data,4,12,1, 960)).append(" ## ").//metadata hex
				append(SimpleByteArrayPrinter.printHexArray(frame.data,AUDIO_DATA_OFFSET,index-AUDIO_DATA_OFFSET,1, 960)).append("\n").//encoded data hex
				append("( main frame metadata ").append(12).append(" ## main frame encoded data ").append(index-AUDIO_DATA_OFFSET).append(" )") .append("\n");


		// The backup buffer gets at least 1936 bytes and grows to the packet size when the packet
		// is larger.
		int audio_packet_data_max_size = 1936;
		int backup_packet_size = index - startIndex;

		// check for exact allocation size
		if(audio_packet_data_max_size<backup_packet_size) {
			audio_packet_data_max_size = backup_packet_size;
			LoggerInterface.AudioSend.debug("ERROR audio_packet_data_max_size {} < backup_packet_size {}", audio_packet_data_max_size, backup_packet_size);
		}

		// creating a backup AudioFrameBytePacket from the AudioFrameBytePacket sent as a parameter
		AudioFrameBytePacket backupPacket = AudioFrameBytePacket.getNewFrame(audio_packet_data_max_size);
		// The backup keeps the whole packet with its header, but its count byte is forced to 1, so
		// it describes only its own payload.
		backupPacket.len = backup_packet_size;
		System.arraycopy(frame.data, 0, backupPacket.data, 0, backup_packet_size);
		backupPacket.sequenceNumber = frame.sequenceNumber;

		// write 1 in audio frame count ( 1 is because we will always include current audio packet )
		backupPacket.data[frameCountIndex] = (byte)1;

		// Stored by sequence number, so that later packets can fetch it through getBackupFrame or
		// getbackupFrames.
		AudioManager.getInstance().pushBackupAudioFrame(backupPacket);

		// Starts at 1 for the main payload; each backup that is found adds one.
		int frameCount = 1;

		stringBuilder.append("redundant ").append(redundantCount).append("\n");

		// With 1, only the immediately previous sequence is appended; 0 or a negative count
		// appends nothing.
		if (redundantCount==1) {


			final int prevSeq = SequenceUtils.previousSequence(frame.sequenceNumber);
			AudioFrameBytePacket prevFrame = AudioManager.getInstance().getBackupFrame(prevSeq);

			if (prevFrame == null) {

				stringBuilder.append("    backup seq ").append(prevSeq).append("  is null").append("\n");

				// If the previous backup is missing, the packet carries only the main payload.
				frame.offset=0;

			}
			else { //appending redundant packet



				++frameCount; // -> 2

				// This uses offset + len as the stored packet size and drops its 4-byte header, so
				// only the self-length-prefixed payload block is appended.
				int backup_packet_length = prevFrame.offset + prevFrame.len - 4; // except the first 4 bytes ( media id, packet type, frame count )

				System.arraycopy(prevFrame.data, 4, frame.data, index, backup_packet_length); // copy the previous packet without its first 4 bytes to the end of the main packet

				index += backup_packet_length;

				stringBuilder.
						append("    backup seq ").append(prevFrame.sequenceNumber).append(" len ").append(backup_packet_length).append(" (").append(prevFrame.offset+prevFrame.len).
						append(" - ").append(4).append("), appending to main frame").append("\n");

				//redundant audio frame
				stringBuilder.append("    ").
						append(SimpleByteArrayPrinter.printHexArray(frame.data,frame.offset+frame.len,frame.offset+frame.len+12,1, 960)).append(" ## ").
						append(SimpleByteArrayPrinter.printHexArray(frame.data,frame.offset+frame.len+12,frame.offset+frame.len+backup_packet_length,1, 960)).
						append(" (metadata ").append(12).append(" + encoded ").append(backup_packet_length-12).append(")").
						append("\n");


				stringBuilder.append("    main frame seq ").append(frame.sequenceNumber).append(" new len ").append(frame.offset+frame.len+backup_packet_length).append("\n");
			}

		}
		else if (redundantCount>1) {

			// Example: sequence 100 with redundantCount 3 requests 97 through 99; only the backups
			// found are appended, so 2 hits give frameCount 3.
			final int start_seq = SequenceUtilsExtend.distantSequence(frame.sequenceNumber, -redundantCount);
			final int end_seq = SequenceUtilsExtend.distantSequence(frame.sequenceNumber, -1); // use -1 to get its previous

			ArrayList<AudioFrameBytePacket> audioFrameBytePackets = AudioManager.getInstance().getbackupFrames(start_seq, end_seq);

			frameCount += audioFrameBytePackets.size();


			if (audioFrameBytePackets.isEmpty()) {
				stringBuilder.append("    backup seq ").append(start_seq).append("->").append(end_seq).append("  is null").append("\n");
			}

			int total_backup_packet_length = 0;
			stringBuilder.append("\n"); // to better align assuming main frame seq has already appended new line after this line
			for (int i=0;i<audioFrameBytePackets.size();i++) {
				final AudioFrameBytePacket audioFrameBytePacket = audioFrameBytePackets.get(i);
				// As above, the 4-byte header of each backup is left out.
				final int backup_packet_length = (audioFrameBytePacket.len + audioFrameBytePacket.offset) - 4;
				stringBuilder.append("    backup seq ").append(audioFrameBytePackets.get(i).sequenceNumber).append(" len ").append(backup_packet_length).append(" (").append(audioFrameBytePackets.get(i).offset + audioFrameBytePackets.get(i).len).
						append(" - ").append(4).append("), appending to main frame").append("\n");

				System.arraycopy(audioFrameBytePacket.data, 4, frame.data, index, backup_packet_length); // copy the previous packet from backup to main packet

				//redundant audio frame
				stringBuilder.append(SimpleByteArrayPrinter.printHexArray(frame.data,frame.offset+frame.len+total_backup_packet_length,12,1, 960)).append(" ## ").
						append(SimpleByteArrayPrinter.printHexArray(frame.data,frame.offset+frame.len+total_backup_packet_length+12,backup_packet_length-12,1, 960)).
						append(" (metadata ").append(12).append(" + encoded ").append(backup_packet_length-12).append(")").
						append("\n");

				index += backup_packet_length;

				total_backup_packet_length += backup_packet_length;

				stringBuilder.append("    Main frame seq ").append(frame.sequenceNumber).append(frame.sequenceNumber).append(" new len ").append(frame.offset+frame.len+total_backup_packet_length).append("\n");
				stringBuilder.append("\n");

			}



		}


		// The byte cast keeps only the low 8 bits of the count.
		frame.data[frameCountIndex] = (byte) frameCount;

		// Resets offset to 0 so the packet is read from index 0, whatever branch ran above.
		frame.offset = 0;

		// put the final frame count into the header hex dump
		stringBuilder.replace(frameCountIndexInStringBuilder-3,frameCountIndexInStringBuilder-1, String.format("%02X",frameCount));
		LoggerInterface.AudioSend.debug(stringBuilder.toString());
		stringBuilder.setLength(0);

		return ((index - startIndex));
	}


	/**
	 * Writes a 12-byte block starting at index: payload length, silence flags, channel, sequence,
	 * rms and timestamp. The encoded audio must already follow it. Returns the index after the
	 * audio.
	 */
	private  static int appendSingleAudioFramePayloadMetadataToPacket ( int index, AudioFrameBytePacket Mainframe ) {
		int startIndex = index;

		// The 2-byte length slot is filled at the end with the full block size, which includes
		// these 2 bytes.
		index    = index + 2; // skipping the 2byte payload length ( will be added later after full packet generation completed )

		Mainframe.data[index++] = (byte)(Mainframe.silence?1<<AUDIO_SILENCE_FLAG_BIT:0);
		Mainframe.data[index++] = 0;//Current_channel

		index    = ByteArrayUtil.putValue(Mainframe.data, index, Mainframe.sequenceNumber, 2);

		index    = ByteArrayUtil.putValue(Mainframe.data, index, Mainframe.rms, 2);
		// The timestamp is stored as a 4-byte value encoded against the running conference's
		// timestamp reference.
		index    = ByteArrayUtil.putValue(Mainframe.data, index,
				RunningConferenceManager.getInstance().getRunningConference().getTimestampUtils().referenceEncode(Mainframe.timestamp), 4);

		// the encoded audio data is already in place
		index +=Mainframe.len;


		// Example: len 80 gives 2+1+1+2+2+4+80 = 92.
		ByteArrayUtil.putValue(Mainframe.data, startIndex, (index - startIndex ), 2);

		return index;

	}


	/**  Parse incoming audio packet */
	public static void parseAudioPacket(DatagramPacket packet, ClientParticipant clientParticipant  ) {
		LoggerInterface.AudioPacketDetails.debug(" ");

		// The receive time is taken before parsing and recorded even if a payload fails to parse.
		long currentTime = System.currentTimeMillis();
		int index = packet.getOffset();
		// Skips the media id and type byte; the next byte says how many payloads follow.
		index    = index + 2; // device id
		index++; // packet type
		int payloadCount = (int) (packet.getData()[index++] & 0xff);

		if (payloadCount<2)
		LoggerInterface.AudioPacketDetails.debug("packet has no backup frame sequence");


		// Each payload gets a fresh frame; parsing stops at the first malformed payload, but
		// payloads saved before it are kept. The position i is passed along with each frame.
		for (int i = 0; i < payloadCount; i++) {
			AudioFrameBytePacket audioFrame = AudioFrameBytePacket.getNewFrame(1);
			index =  parseSingleAudioFramePayloadFromPacket(packet, index, audioFrame, clientParticipant);
			if (index < 0) {
				break;
			}
			AudioProcessor.saveAudioFrame(clientParticipant, audioFrame, i);
		}
		// Every payload has been copied out by now, so the datagram can be handed back.
		RtpRouterThread.freeRTPDatagramPackets(packet);

		clientParticipant.setLastAudioPacketReceivedTime(currentTime);

	}



	/** Parse a single audio frame payload */
	private  static int parseSingleAudioFramePayloadFromPacket(DatagramPacket packet, int index, AudioFrameBytePacket audioFrame, ClientParticipant clientParticipant) {
		// Returns the index after this payload, or -1 when the length field or the declared
		// payload runs past the packet end.
		int startIndex = index;
		int packetEnd = packet.getOffset() + packet.getLength();
		if (index + 2 > packetEnd) {
			logger.error("Incomplete audio packet, index {} packet end {} clientParticipant {}", index, packetEnd, clientParticipant);
			return -1;
		}
		int payloadLength = ByteArrayUtil.getIntValue(packet.getData(), index, 2);
		// A length below 12 cannot hold the metadata block, since that block already counts the 2
		// length bytes.
		if (payloadLength < 12 || startIndex + payloadLength > packetEnd) {
			logger.error("Incomplete audio packet, index {} payloadLength {} packet end {} clientParticipant {}", index, payloadLength, packetEnd, clientParticipant);
			return -1;
		}
		index+=2;
		// Only bit 7 of the flag byte is read, matching the value the builder writes.
		audioFrame.silence    = (packet.getData()[index++] & 128) > 0;
		index++; //Current_channel

		audioFrame.sequenceNumber    = ByteArrayUtil.getIntValue(packet.getData(), index, 2);

		// An invalid sequence is only logged; parsing carries on with it.
		if(SequenceUtils.isSequenceInvalid(audioFrame.sequenceNumber)) {
			logger.error("invalid incoming sequence {} clientParticipant {}", audioFrame.sequenceNumber, clientParticipant);
		}
		index+=2;


		audioFrame.rms = ByteArrayUtil.getIntValue(packet.getData(), index, 2);
		index+=2;
		audioFrame.timestamp = RunningConferenceManager.getInstance().getRunningConference().getTimestampUtils().referenceDecode( ByteArrayUtil.getIntValue(packet.getData(), index, 4) );
		index+=4;

		// Here actual audio data starts
		int headerLen = (index - startIndex) ;
		int audioDataLen = payloadLength - headerLen ;

		// A copy failure is only logged; index still advances by audioDataLen, so the next payload
		// is located correctly.
		try {
			audioFrame.copy(packet.getData(), index , 0, audioDataLen);
		}
		catch (Exception e) {
			LoggerInterface.Test.error(" ** copy error => seq {} copyFrom dataLen {} src_offset {}, dst_offset {}, len {} copyTo dataLen {}", audioFrame.sequenceNumber, packet.getData().length, index, 0, audioDataLen, audioFrame.data.length);
		}

		index+=audioDataLen;
		// Here actual audio data ends

		return index;
	}

	/**
	 * Builds a video packet with a single sub frame payload.
	 *
	 * @return the packet length, or -1 if the packet is too large
	 */
	public static int  buildVideoPacket(byte[] data, int offset,final SubVideoFrame subVideoFrame, int packetType, ShardMetadata shard) {
		// Layout: header, 2-byte payload length, flag, sequence, two zero width and height bytes,
		// 4-byte timestamp, a 4-byte parent timestamp only when frameType is 0, 8 shard bytes,
		// then the sub frame data.
		int index = offset;

		index    = ByteArrayUtil.putValue(data, index, Configurations.getInstance().getMediaID(), 2);
		data[index++] = (byte) packetType;
		data[index++] = (byte)1; // payload count

		// Unlike audio, this length counts only the bytes after the length field.
		int payloadLengthIndex = index;
		index+=2;

		index = ByteArrayUtil.putValue(data, index, subVideoFrame.getFlag(), 2);
		index = ByteArrayUtil.putValue(data, index, subVideoFrame.sequenceNumber, 2);
		data[index++] = (byte)0; //video_width
		data[index++] = (byte)0; //video_height
		index = ByteArrayUtil.putValue(data, index,
				RunningConferenceManager.getInstance().getRunningConference().getTimestampUtils().referenceEncode(subVideoFrame.timestamp), 4);//timestamp = 4 bytes
		// The parser reads the parent timestamp under the same frameType test, so both sides must
		// agree on the flag.
		if( subVideoFrame.frameType==0 ) {
			index = ByteArrayUtil.putValue(data, index,
					RunningConferenceManager.getInstance().getRunningConference().getTimestampUtils().referenceEncode(subVideoFrame.parent_frame_timestamp), 4);//parent_timestamp = 4 bytes
		}
		index = appendReedSolomonMetadata(data, index, shard);





		System.arraycopy(subVideoFrame.data, subVideoFrame.offset, data, index, subVideoFrame.len);
		index += subVideoFrame.len;



		// Example: frameType 0 with 1000 data bytes gives 2+2+2+4+4+8+1000 = 1022.
		ByteArrayUtil.putValue(data, payloadLengthIndex, index - payloadLengthIndex - 2, 2);

		// The limit is compared with the absolute index, so a nonzero offset counts toward the
		// 1450 bytes.
		if(index > 1450){
			LoggerInterface.EncodeDetails.debug("DROPPING : built_udp_packet_len({}) > safe_udp_size({}) udp packet : [ {}]",
					index, 1450, bytesToHex(data)
			);
			return -1;
		}
		return (index - offset);

	}

	/**
	 * Writes 8 bytes; each byte cast keeps only the low 8 bits of the value.
	 */
	private static int appendReedSolomonMetadata(byte[] data, int index, ShardMetadata shard) {
		data[index++] = (byte) REED_SOLOMON_version;
		data[index++] = (byte) shard.getSliceSequence();
		data[index++] = (byte) shard.getTotalSlices();
		// This byte is skipped without being written, and the parser skips it as well.
		index++;
		index = ByteArrayUtil.putValue(data, index, shard.getStartSequence(), 2);
		data[index++] = (byte) shard.getDataShardCount();
		data[index++] = (byte) shard.getLossPercentage();
		data[index++] = (byte) shard.getPaddingLen();
		return index;
	}

	/** Parses the reed solomon shard metadata into the given shard */
	private static int parseReedSolomonMetadata(byte data[],int index,ShardMetadata shard){

		// The version is read as a signed byte. Version 0 fixes the frame as slice 0 of 1 and
		// skips its two slice bytes, so 8 bytes are consumed either way.
		int version = data[index++];
		if(version == 0){
			shard.setSliceSequence(0);
			shard.setTotalSlices(1);
			index+=2 ;
		}else{
			shard.setSliceSequence((int)(data[index++] & 0xff));
			shard.setTotalSlices((int)(data[index++] & 0xff));
		}
		index++;
		shard.setStartSequence(ByteArrayUtil.getIntValue(data,index,2));
		index+=2;
		shard.setDataShardCount((int)(data[index++] & 0xff));
		shard.setLossPercentage((int)(data[index++] & 0xff));
		shard.setPaddingLen((int)(data[index++] & 0xff));
		return index ;
	}

	private static int parseSingleScreenVideoPayloadFromPacket(DatagramPacket packet, int index, ClientParticipant clientParticipant ) {
		SubVideoFrame subVideoFrame = SubVideoFrame.getInstance();

		int videoPayloadLength = ByteArrayUtil.getIntValue(packet.getData(), index, 2);

		// Rejects a declared length that, added to index, runs past the packet length.
		if((index+videoPayloadLength)>packet.getLength()){
			LoggerInterface.DecodeDetails.error(" Incomplete/Corrupted ScreenVideo type UDP packet, index {} + videoPayloadLength {} > packet.getData() {}", index, videoPayloadLength, packet.getLength());
			return -1;
		}

		index += 2;

		// The header is measured from after the length field, matching the length the builder
		// writes.
		int headerIndex = index;

		subVideoFrame.parseFlag(ByteArrayUtil.getIntValue(packet.getData(), index, 2));
		index += 2;

		subVideoFrame.sequenceNumber = ByteArrayUtil.getIntValue(packet.getData(), index, 2);
		index += 2;

		index += 2; // video width and height

		subVideoFrame.timestamp = RunningConferenceManager.getInstance().getRunningConference().getTimestampUtils().referenceDecode( ByteArrayUtil.getLongValue(packet.getData(), index, 4) );
		index += 4;

		if( subVideoFrame.frameType==0 ) {
			subVideoFrame.parent_frame_timestamp = RunningConferenceManager.getInstance().getRunningConference().getTimestampUtils().referenceDecode(ByteArrayUtil.getLongValue(packet.getData(), index, 4) );
			index += 4;
		}

		index = parseReedSolomonMetadata(packet.getData(), index, subVideoFrame.shardInfo);



		int headerLen = (index - headerIndex) ;
		int vidoeDataLength = videoPayloadLength - headerLen ;

		// These checks ensure the copy below stays inside both the datagram and the frame buffer.
		if (vidoeDataLength < 0
				|| index + vidoeDataLength > packet.getOffset() + packet.getLength()
				|| index + vidoeDataLength > packet.getData().length
				|| subVideoFrame.offset < 0
				|| vidoeDataLength > subVideoFrame.data.length - subVideoFrame.offset) {
			LoggerInterface.DecodeDetails.error(" Incomplete/Corrupted ScreenVideo type UDP packet, index {} videoDataLength {} packet length {} frame buffer {}", index, vidoeDataLength, packet.getLength(), subVideoFrame.data.length);
			return -1;
		}

		subVideoFrame.len = vidoeDataLength;

		System.arraycopy(packet.getData(), index, subVideoFrame.data, subVideoFrame.offset, subVideoFrame.len);

		index += subVideoFrame.len;

		VideoProcessor.saveScreenSubFrame(subVideoFrame, clientParticipant );

		return index;
	}

	public static void parseScreenVideoPacket(DatagramPacket packet,   ClientParticipant clientParticipant) {
		int index = packet.getOffset();

		index    = index + 2; // device id

		index++; // packet type

		// The payload count sits right after the media id and type byte.
		int videoPayloadCount = (int) (packet.getData()[index] & 0xff);

		index++;

		// Stops at the first payload that fails its checks; the datagram is freed either way.
		for (int i = 0; i < videoPayloadCount; i++) {
			index = parseSingleScreenVideoPayloadFromPacket(packet, index, clientParticipant);
			if( index<0 ) {
				break;
			}
		}
		RtpRouterThread.freeRTPDatagramPackets( packet );

	}

	/**
	 * Formats each byte as two hex digits and a space; for example, byte -1 becomes "FF ".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			result.append(String.format("%02X ", b));
		}
		return result.toString();
	}

}
