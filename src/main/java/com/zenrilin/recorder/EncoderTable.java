/*
 * Works out which recording audio encoder to default to and answers questions about the AMR-NB,
 * AMR-WB and AAC encoders on the device. detectAudioCodec probes camcorder profiles once and keeps
 * its answer in a static cache. The other methods call loadEncoderLists, which lazily fills three
 * static lists of MediaCodecInfo encoders from MediaCodecList, and then read bit-rate,
 * channel-count and sample-rate limits from those lists. All state is static and shared by every
 * caller, and nothing synchronizes the first fill of the lists.
 */
package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.ArrayList;

@TargetApi(16)
public class EncoderTable {
    /**
     * One list per MIME type, filled by loadEncoderLists; a codec that reports several of these
     * types is added to each matching list.
     */
    static private ArrayList<MediaCodecInfo> amrEncoders = new ArrayList<MediaCodecInfo>();
    static private ArrayList<MediaCodecInfo> amrWbEncoders = new ArrayList<MediaCodecInfo>();
    static private ArrayList<MediaCodecInfo> aacEncoders = new ArrayList<MediaCodecInfo>();

    /**
     * -1 means not detected yet; once detectAudioCodec has run it holds AMR_NB or AAC and is never
     * reset.
     */
    static private int cachedAudioCodec = -1;

    /**
     * Returns a MediaRecorder.AudioEncoder constant: AAC when the camcorder profiles suggest AAC
     * recording, otherwise AMR_NB.
     */
    static public int detectAudioCodec() {
        // Only the first call scans, so later calls return the same value even if the profiles
        // would now answer differently.
        if (cachedAudioCodec == -1) {
            // Scan the camcorder profiles to see if they use the MP4/AAC or the 3GP/AMR formats
            int mp4AudioCodec = -1, threeGpAudioCodec = -1;
            // -1 in either variable means no profile of that container format was seen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                loop1:
                for(int cameraId = 0; cameraId<=1; cameraId++) {
                    for(int quality = 0; quality<=8; quality++) {
                        // Checking for AAC at the top of each step lets the labelled break leave
                        // both loops as soon as any profile reports AAC.
                        if (threeGpAudioCodec==MediaRecorder.AudioEncoder.AAC)
                            break loop1;
                        if (mp4AudioCodec==MediaRecorder.AudioEncoder.AAC)
                            break loop1;
                        // Any exception from looking up a camera and quality pair, or from reading
                        // its fields, just skips that pair.
                        try {
                            CamcorderProfile cpf = CamcorderProfile.get(cameraId, quality);
                            int fileFormat = cpf.fileFormat;
                            int audioCodec = -1;
                            // A later profile of the same format overwrites an earlier one, so
                            // each variable holds the last codec seen for its format.
                            if (fileFormat == MediaRecorder.OutputFormat.MPEG_4) {
                                audioCodec = cpf.audioCodec;
                                mp4AudioCodec = audioCodec;
                            }
                            if (fileFormat == MediaRecorder.OutputFormat.THREE_GPP) {
                                audioCodec = cpf.audioCodec;
                                threeGpAudioCodec = audioCodec;
                            }
                        } catch(Exception ex) {
                        }
                    } // for(int quality = 0; quality<=8; quality++)
                } // for(int cameraId = 0; cameraId<=1; cameraId++)
            } // if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)

            // Second pass over quality ids 2000 to 2005, run only from Lollipop on; if the first
            // pass already found AAC, its first check breaks out at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                loop2:
                for(int cameraId = 0; cameraId<=1; cameraId++) {
                    for(int quality = 2000; quality<=2005; quality++) {
                        if (threeGpAudioCodec==MediaRecorder.AudioEncoder.AAC)
                            break loop2;
                        if (mp4AudioCodec==MediaRecorder.AudioEncoder.AAC)
                            break loop2;
                        try {
                            CamcorderProfile cpf = CamcorderProfile.get(cameraId, quality);
                            int fileFormat = cpf.fileFormat;
                            int audioCodec = -1;
                            if (fileFormat == MediaRecorder.OutputFormat.MPEG_4) {
                                audioCodec = cpf.audioCodec;
                                mp4AudioCodec = audioCodec;
                            }
                            if (fileFormat == MediaRecorder.OutputFormat.THREE_GPP) {
                                audioCodec = cpf.audioCodec;
                                threeGpAudioCodec = audioCodec;
                            }
                        } catch(Exception ex) {
                        }
                    } // for(int quality = 2000; quality<=2005; quality++)
                } // for(int cameraId = 0; cameraId<=1; cameraId++)
            } // if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)

            // Example: an MP4 profile reporting AMR_WB gives AAC through the last rule; only 3GP
            // profiles reporting AMR_NB, or no readable profile at all, leave AMR_NB.
            cachedAudioCodec = MediaRecorder.AudioEncoder.AMR_NB;
            if (threeGpAudioCodec==MediaRecorder.AudioEncoder.AAC || mp4AudioCodec==MediaRecorder.AudioEncoder.AAC)
                cachedAudioCodec = MediaRecorder.AudioEncoder.AAC;
            if (cachedAudioCodec == MediaRecorder.AudioEncoder.AMR_NB && mp4AudioCodec != -1 && mp4AudioCodec != MediaRecorder.AudioEncoder.AMR_NB && mp4AudioCodec != MediaRecorder.AudioEncoder.AAC)
                cachedAudioCodec = MediaRecorder.AudioEncoder.AAC;
        }

        return cachedAudioCodec;
    }

    /**
     * Returns the base bit rate for the encoder times getMaxChannelCount; e.g. AAC with encoders
     * accepting 2 channels gives 96000 * 2 = 192000, and AMR-NB before Lollipop gives 12200 * 1.
     */
    static public int getBitRate(int encoderIndex) {
        // 12200 also covers unknown encoder indexes, because the default label falls through to
        // the AMR_NB case.
        int bitRate = 12200;
        try {
            // If loading the lists throws, bitRate keeps 12200 and the channel scaling still runs.
            loadEncoderLists();
            switch (encoderIndex) {
                default:
                case MediaRecorder.AudioEncoder.AMR_NB:
                    break;
                case MediaRecorder.AudioEncoder.AMR_WB:
                    bitRate = 23050;
                    break;
                case MediaRecorder.AudioEncoder.AAC:
                    bitRate = 96000;
                    break;
            }
        } catch(Exception ex) {
        }

        // Scaled by the channel count the encoders accept
        return bitRate * EncoderTable.getMaxChannelCount(encoderIndex);
    }

    /**
     * Scans MediaCodecList once, from Jelly Bean on, and sorts the encoders by the AMR-NB, AMR-WB
     * and AAC MIME types; before Jelly Bean the lists stay empty.
     */
    static private void loadEncoderLists() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The scan runs only while all three lists are empty, so a device with none of these
            // encoders rescans on every call.
            if (amrEncoders.isEmpty() && amrWbEncoders.isEmpty() && aacEncoders.isEmpty()) {
                int n = MediaCodecList.getCodecCount();
                for (int i = 0; i < n; i++) {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    // Decoders are skipped, so the lists only ever hold encoders.
                    if (!codecInfo.isEncoder())
                        continue;
                    String[] supportedTypes = codecInfo.getSupportedTypes();
                    for (int j = 0; j < supportedTypes.length; j++) {
                        // Types are compared case-insensitively against the MediaFormat MIME
                        // constants.
                        if (supportedTypes[j].equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AMR_NB)) {
                            amrEncoders.add(codecInfo);
                        }
                        if (supportedTypes[j].equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AMR_WB)) {
                            amrWbEncoders.add(codecInfo);
                        }
                        if (supportedTypes[j].equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                            aacEncoders.add(codecInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the smallest of the per-encoder maximum input channel counts, so every listed
     * encoder accepts the result; e.g. AAC encoders reporting 2 and 6 give 2.
     */
    static public int getMaxChannelCount(int encoderIndex) {
        // 1 is returned before Lollipop, for an unknown encoder index, when no encoder of that
        // type is listed, and when any capability query throws.
        int maxChannelCount = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loadEncoderLists();
            try {
                // 0 marks that no encoder has been read yet, so the first encoder's count is taken
                // as it is.
                int inputChannelCount = 0;
                switch (encoderIndex) {
                    case MediaRecorder.AudioEncoder.AMR_NB:
                        for(MediaCodecInfo amrEncoder : amrEncoders) {
                            MediaCodecInfo.CodecCapabilities codecCaps = amrEncoder.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
                            MediaCodecInfo.AudioCapabilities caps = codecCaps.getAudioCapabilities();
                            int candidateCount = caps.getMaxInputChannelCount();
                            if (inputChannelCount == 0 || candidateCount < inputChannelCount)
                                inputChannelCount = candidateCount;
                        }
                        break;
                    case MediaRecorder.AudioEncoder.AMR_WB:
                        for(MediaCodecInfo amrEncoder : amrWbEncoders) {
                            MediaCodecInfo.CodecCapabilities codecCaps = amrEncoder.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AMR_WB);
                            MediaCodecInfo.AudioCapabilities caps = codecCaps.getAudioCapabilities();
                            int candidateCount = caps.getMaxInputChannelCount();
                            if (inputChannelCount == 0 || candidateCount < inputChannelCount)
                                inputChannelCount = candidateCount;
                        }
                        break;
                    case MediaRecorder.AudioEncoder.AAC:
                        for(MediaCodecInfo amrEncoder : aacEncoders) {
                            MediaCodecInfo.CodecCapabilities codecCaps = amrEncoder.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC);
                            MediaCodecInfo.AudioCapabilities caps = codecCaps.getAudioCapabilities();
                            int candidateCount = caps.getMaxInputChannelCount();
                            if (inputChannelCount == 0 || candidateCount < inputChannelCount)
                                inputChannelCount = candidateCount;
                        }
                        break;
                }
                // A count that stayed 0 keeps the fallback of 1, so the result is never below 1.
                if (inputChannelCount > 0)
                    maxChannelCount = inputChannelCount;
            } catch(Exception ex) {
            }
        }
        return maxChannelCount;
    }

    /**
     * AMR-NB and AMR-WB accept one fixed rate each, unknown encoder indexes always pass, and AAC
     * is checked against the encoders first and then against a fixed range.
     */
    static public boolean isSampleRateSupported(int encoderIndex, int sampleRate) {
        boolean isSupported = true;
        // The lists are loaded on every path, including the AMR cases that do not read them.
        loadEncoderLists();
        switch(encoderIndex) {
            case MediaRecorder.AudioEncoder.AMR_NB:
                // AMR-NB supports only 8 kHz
                if (sampleRate != 8000)
                    isSupported = false;
                break;
            case MediaRecorder.AudioEncoder.AMR_WB:
                // AMR-WB supports only 16 kHz
                if (sampleRate != 16000)
                    isSupported = false;
                break;
            // The default label sits before the AAC case, but switch still matches by value, so
            // only unknown indexes land here and return true.
            default:
                break;
            case MediaRecorder.AudioEncoder.AAC:
                // AAC is accepted from 8 kHz to 48 kHz unless an encoder says otherwise
                boolean hasCheckedEncoder = false;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From Lollipop, each listed AAC encoder that accepts 44100 or 48000 Hz is
                        // asked about the requested rate.
                        isSupported = true;
                        for (MediaCodecInfo aacEncoder : aacEncoders) {
                            MediaCodecInfo.CodecCapabilities codecCaps = aacEncoder.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC);
                            MediaCodecInfo.AudioCapabilities caps = codecCaps.getAudioCapabilities();
                            // Encoders that accept neither 44.1 kHz nor 48 kHz are ignored and do
                            // not count as checked.
                            if (!caps.isSampleRateSupported(44100) && !caps.isSampleRateSupported(48000))
                                continue;
                            isSupported = caps.isSampleRateSupported(sampleRate);
                            // The first encoder that refuses the rate decides the answer, e.g.
                            // 96000 Hz refused by one qualifying encoder returns false.
                            if (!isSupported)
                                break;
                            hasCheckedEncoder = true;
                        }
                    }
                } catch (Exception ex) {
                    // A failing capability query counts as supported, and the range check below
                    // then decides unless an earlier encoder was already checked.
                    isSupported = true;
                }

                // Used when no encoder was checked, before Lollipop or when none qualifies; e.g.
                // 22050 passes and 96000 fails.
                if (isSupported && !hasCheckedEncoder)
                    isSupported = sampleRate >= 8000 && sampleRate <= 48000;
                break;
        }

        return isSupported;
    }

    /**
     * True only when the SDK is above Lollipop and at least one AAC encoder is listed.
     */
    static public boolean hasAacEncoder() {
        loadEncoderLists();
        boolean hasAacEncoder = !aacEncoders.isEmpty();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            hasAacEncoder = false;
        return hasAacEncoder;
    }

    /**
     * True when at least one AMR-WB encoder is listed; before Jelly Bean the list is never filled,
     * so this is false.
     */
    static public boolean hasAmrWbEncoder() {
        loadEncoderLists();
        boolean hasAmrWbEncoder = !amrWbEncoders.isEmpty();
        return hasAmrWbEncoder;
    }
}
