// Stand-in for the profile module's provider interface, which is not part of this source.
package com.dralatec.profile.domain;

/**
 * A sign-in provider. Only the provider list is used here.
 */
public interface IProvider {

    /**
     * The known providers. Each carries an explicit int, so getValue() does not depend on
     * ordinal().
     */
    public enum Provider {
        FACEBOOK(0),
        GOOGLE(1),
        TWITTER(2);

        private int value;

        Provider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
