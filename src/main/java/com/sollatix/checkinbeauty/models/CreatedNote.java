package com.sollatix.checkinbeauty.models;

/**
 * The empty seat a note transfer leaves behind, or the note made from the waiting list: note id, day
 * timestamp and time.
 */
public class CreatedNote {

    private int noteId;
    private long day;
    private String time;

    public CreatedNote() {

    }

    public CreatedNote(int noteId, long day, String time) {
        this.noteId = noteId;
        this.day = day;
        this.time = time;
    }
}
