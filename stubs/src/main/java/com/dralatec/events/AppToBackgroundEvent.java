// Stand-in for the core module's event, which is not part of this source.
package com.dralatec.events;

public class AppToBackgroundEvent {
}
