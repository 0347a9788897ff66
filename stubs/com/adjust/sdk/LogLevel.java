package com.adjust.sdk;

/** Stand-in for the Adjust SDK's LogLevel: the level CalvaRixApplication sets. */
public enum LogLevel {
    ERROR
}
