package com.solnetro.core.audio.processors;

import com.solnetro.core.audio.util.AudioFileSaveStateInterface;
import com.solnetro.core.util.ObjectPair;

import java.util.ArrayList;

/**
 * Describes a processing chain: each pair is a module type and its config (or null), in the order
 * the modules run.
 */
public class AudioProcessorModuleChain {
    private final AudioProcessorGlobalConfig globalConfig;
    private final ArrayList<ObjectPair> modules;
    private final AudioFileSaveStateInterface audioFileSaveState;

    public AudioProcessorModuleChain(AudioProcessorGlobalConfig globalConfig, ArrayList<ObjectPair> modules,
                                     AudioFileSaveStateInterface audioFileSaveState) {
        this.globalConfig = globalConfig;
        // The list is kept as given, not copied, so later changes by the caller alter the chain.
        this.modules = modules;
        this.audioFileSaveState = audioFileSaveState;
    }

    public AudioProcessorGlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    public ArrayList<ObjectPair> getModules() {
        // This is the live list: editing it changes which modules run or their order.
        return modules;
    }

    public AudioFileSaveStateInterface getAudioFileSaveState() {
        return audioFileSaveState;
    }
}
