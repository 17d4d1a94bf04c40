package com.evtavan.celloplayer.player;

/**
 * The tag of a player key: its string (0 to 3) and the note number it sounds.
 */
class KeyTag {
    /**
     * Both fields are final; a tag never changes once built.
     */
    final int stringIndex;
    final int tagId;

    KeyTag(int stringIndex, int tagId) {
        this.stringIndex = stringIndex;
        this.tagId = tagId;
    }
}
