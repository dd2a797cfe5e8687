package com.dralatec.sync;

import org.json.JSONObject;

/**
 * This interface allows you to define your way of handling a state-conflict,
 * i.e. when the local state differs from the one that is stored in the server.
 *
 * Grow gives default solutions such as ResolveWithLocal or ResolveWithRemote, but
 * you can assign your own solution, like this:
 * GrowSync.getInstance().StateConflictResolver = new MyCustomStateConflictResolver();
 *
 * In your custom resolver, you decide how you resolve the conflict and report
 * the decision through the onResolve callback.
 */
public interface IStateConflictResolver {

    /**
     * REMOTE keeps the server's state, LOCAL keeps the device's state, and CUSTOM supplies a new
     * state in customResolution.
     */
    public static enum ConflictResolveStrategy {

        REMOTE, LOCAL, CUSTOM

    }

    public static interface IStateConflictResolverCallback {
        /**
         * The built-in resolvers pass null for customResolution, because only CUSTOM carries a
         * state of its own.
         */
        void onResolve(ConflictResolveStrategy strategy, JSONObject customResolution);
    }

    /**
     * @param local the data stored locally.
     * @param remote the data stored remotely.
     * @param base the data available when we synced the last time.
     * @param onResolve should be called after deciding on the resolution of this conflict.
     *                  you can use the ConflictResolveStrategy enum to decide between LOCAL,
     *                  REMOTE or an entirely new JSON state called CUSTOM.
     */
    void resolveConflict(JSONObject local, JSONObject remote, JSONObject base, IStateConflictResolverCallback onResolve);

    /**
     * Ignores all three states and always chooses the server copy. GrowSync uses it by default.
     */
    public static final IStateConflictResolver ResolveWithRemote = new IStateConflictResolver() {
        @Override
        public void resolveConflict(JSONObject local, JSONObject remote, JSONObject base, IStateConflictResolverCallback onResolve) {
            onResolve.onResolve(ConflictResolveStrategy.REMOTE, null);
        }
    };

    /**
     * Ignores all three states and always keeps the local copy.
     */
    public static final IStateConflictResolver ResolveWithLocal = new IStateConflictResolver() {

        @Override
        public void resolveConflict(JSONObject local, JSONObject remote, JSONObject base, IStateConflictResolverCallback onResolve) {
            onResolve.onResolve(ConflictResolveStrategy.LOCAL, null);
        }

    };

}
