/*
 * Wraps one native AudioProcessing instance as a chain stage. init turns a WebrtcApmConfig into
 * the native config, and process runs one captured chunk through it in place. feedPlayed gives it
 * the played audio as the echo reference. Subclasses only choose which processors are on, by
 * overriding defaultConfig, which is used when the chain supplies no config.
 */
package com.solnetro.audio.libraries.dlls.audio_filters.webrtc;

import com.solnetro.audio.libraries.AudioProcessorModule;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;

/**
 * The WebRTC audio processing module (AEC3 echo canceller, AGC2 adaptive digital gain, noise
 * suppressor, high-pass filter) from the webrtc-java natives, set up from a WebrtcApmConfig.
 */
public class WebrtcApm implements AudioProcessorModule {
    private AudioProcessing audioProcessing;
    private AudioProcessingStreamConfig streamConfig;
    private byte[] captured;
    private byte[] processed;
    private byte[] played;
    private byte[] playedOut;

    /**
     * The config used when the chain gives none.
     */
    protected WebrtcApmConfig defaultConfig() {
        return new WebrtcApmConfig();
    }

    @Override
    public void init(AudioProcessorGlobalConfig globalConfig, Object config) {
        // A non-null config must be a WebrtcApmConfig, or the cast throws.
        WebrtcApmConfig apmConfig = config != null ? (WebrtcApmConfig) config : defaultConfig();
        AudioProcessingConfig processingConfig = new AudioProcessingConfig();
        processingConfig.echoCanceller.enabled = apmConfig.isEchoCancel();
        processingConfig.gainControl.enabled = apmConfig.isGainControl();
        // One switch turns on both gain control and its adaptive digital part.
        processingConfig.gainControl.adaptiveDigital.enabled = apmConfig.isGainControl();
        processingConfig.noiseSuppression.enabled = apmConfig.isNoiseSuppression();
        processingConfig.noiseSuppression.level = AudioProcessingConfig.NoiseSuppression.Level.HIGH;
        // The high-pass filter runs whatever the config says.
        processingConfig.highPassFilter.enabled = true;

        audioProcessing = new AudioProcessing();
        audioProcessing.applyConfig(processingConfig);
        // Input and output use the same format, so processed is the same size as captured.
        streamConfig = new AudioProcessingStreamConfig(globalConfig.getSampleRate(), globalConfig.getChannels());
        // One 10 ms chunk of 16-bit samples: 48000 / 100 × 1 × 2 = 960 bytes.
        int chunkBytes = globalConfig.getSampleRate() / 100 * globalConfig.getChannels() * 2;
        captured = new byte[chunkBytes];
        processed = new byte[chunkBytes];
        played = new byte[chunkBytes];
        playedOut = new byte[chunkBytes];
    }

    @Override
    public void process(short[] pcm, int offset, int len, AudioFrameBytePacket frame, int echoDelayMs) {
        ShortArrayUtil.convertShortToByte(pcm, offset, len, captured, 0);
        // Set before each chunk so the echo canceller lines up the capture with the played audio
        // fed earlier.
        audioProcessing.setStreamDelayMs(echoDelayMs);
        audioProcessing.processStream(captured, streamConfig, streamConfig, processed);
        // Writes processed.length bytes, the full chunk, back over pcm starting at offset.
        ShortArrayUtil.convertByteToShort(processed, 0, processed.length, pcm, offset);
    }

    @Override
    public void feedPlayed(byte[] data, int offset, int len) {
        // len must fit the one-chunk buffer; the engine passes exactly one chunk.
        System.arraycopy(data, offset, played, 0, len);
        audioProcessing.processReverseStream(played, streamConfig, streamConfig, playedOut);
    }

    @Override
    public void release() {
        // Frees the native instance; the engine's release calls this.
        audioProcessing.dispose();
    }
}
