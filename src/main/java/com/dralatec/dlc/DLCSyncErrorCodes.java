package com.dralatec.dlc;

/**
 * This enum defines all the possible errors that may occur during "Synching with the server".
 */
public enum DLCSyncErrorCodes {
    /**
     * Each code carries an explicit int, so getValue() is independent of ordinal(); reordering the
     * constants keeps the numbers, but the values must stay unique.
     */
    GENERAL_ERROR(0),	/**  General DLC error. */
    DOWNLOAD_ERROR(1),	/**  Error occured durring the downloading of files. */
    DELETE_ERROR(2),	/**  Error occured durring the deleting of files. */
    SERVER_ERROR(3);	/**  Error reported for the server. */

    /**
     * Set only by the constructor and never reassigned.
     */
    private int value;

    /**
     * Convert an integer to an error code
     *
     * @param type code as integer
     */
    private DLCSyncErrorCodes(int type) {
        value = type;
    }

    /**
     * Gets the value of the enum as an int
     *
     * @return value of the error code
     */
    public int getValue() {
        return this.value;
    }
}
