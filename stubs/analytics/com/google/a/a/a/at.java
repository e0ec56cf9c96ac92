/*
 * Stand-in for the obfuscated analytics library's log levels (com.google.a.a.a.at), which no
 * registry here serves.
 */
package com.google.a.a.a;

public enum at {
    ERROR
}
