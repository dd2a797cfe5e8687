package com.dralatec.highway;

/**
 * The UidType determines the user uid. This uid is used to track a user across events and user sessions.
 */
public enum HighwayUidType {
    /* Generates a unique id that is valid only for the current device */
    DEVICE_ONLY(0),
    /* Uses the current app's social-identity uid (CAN BE ANY STRING) */
    SOCIAL(1);

    /**
     * An explicit value rather than ordinal(), so reordering the constants keeps the stored
     * integers stable.
     */
    private int value;

    HighwayUidType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 0 maps to DEVICE_ONLY and 1 to SOCIAL. Any other value throws rather than falling back to a
     * default.
     */
    public static HighwayUidType valueOf(int value) throws IllegalArgumentException {
        if (value == HighwayUidType.DEVICE_ONLY.getValue()) {
            return HighwayUidType.DEVICE_ONLY;
        }
        else if (value == HighwayUidType.SOCIAL.getValue()) {
            return HighwayUidType.SOCIAL;
        }
        else {
            throw new IllegalArgumentException("There is no UID Type with value " + value);
        }
    }
}
