// Stand-in for the profile module's event, which is not part of this source.
package com.dralatec.profile.events;

public class ProfileInitializedEvent {
}
