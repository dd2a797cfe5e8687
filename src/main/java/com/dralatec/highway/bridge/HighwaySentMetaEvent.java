package com.dralatec.highway.bridge;

/**
 * Posted on the Highway bus once the meta exchange with the Highway server is done.
 */
public class HighwaySentMetaEvent {
}
