package com.telderio.meetai;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Audio focus for reading aloud, behind {@link TtsController.Focus}. A delayed gain is accepted,
 * and focus changes are handed to the controller.
 */
final class AudioFocusHelper {

    enum Result { GRANTED, DELAYED, FAILED }

    private final AudioManager audioManager;
    private final AudioFocusRequest focusRequest;
    // Set after construction: the controller takes this helper's request as its Focus.
    private volatile TtsController controller;

    AudioFocusHelper(AudioManager audioManager) {
        this.audioManager = audioManager;
        this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this::onFocusChange)
                .build();
    }

    void setController(TtsController controller) {
        this.controller = controller;
    }

    Result request() {
        int result = audioManager.requestAudioFocus(focusRequest);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return Result.GRANTED;
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED ? Result.DELAYED : Result.FAILED;
    }

    void abandon() {
        audioManager.abandonAudioFocusRequest(focusRequest);
    }

    private void onFocusChange(int change) {
        TtsController target = controller;
        if (target == null) {
            return;
        }
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            target.onFocusGained();
        } else if (change < 0) {
            // Only AUDIOFOCUS_LOSS is permanent; the transient losses (ducking too) pause until
            // the gain.
            target.onFocusLost(change == AudioManager.AUDIOFOCUS_LOSS);
        }
    }
}
