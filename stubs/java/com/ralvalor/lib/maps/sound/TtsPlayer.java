// Stand-in for the map engine's voice guidance (com.ralvalor.lib.maps.sound.TtsPlayer): speaks
// nothing; both calls are no-ops.
package com.ralvalor.lib.maps.sound;

public enum TtsPlayer {
    INSTANCE;

    public void playTurnNotifications() {
    }

    public void speakWord(String word) {
    }
}
