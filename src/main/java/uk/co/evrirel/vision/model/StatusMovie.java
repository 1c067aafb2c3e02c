/*
 * A serializable record of a movie's playback state, with duration, seek position and orientation
 * all starting at zero.
 */
package uk.co.evrirel.vision.model;

import java.io.Serializable;

public class StatusMovie implements Serializable {

    public static final int NON_INDEX = -1;

    public boolean complete;
    public String fileName;
    public String movieName;
    public boolean playing;
    public int movieDuration;
    public int orientationScreen;

    public int currentSeekPosition;

    /**
     * Starts at NON_INDEX (-1) until a caller sets an index.
     */
    public int trackableIndex = NON_INDEX;

    public StatusMovie() {
        this.movieDuration = 0;
        this.currentSeekPosition = 0;
        this.orientationScreen = 0;
    }
}
