/*
 * Holds one package-private constant, a fixed 64-character hex string.
 */
package com.valdelix.input;

final class UniTextBuildStamp {
    static final String SOURCES_SHA256 = "f88fae7b55fb4d3fb55708383836a3581b665c284554ac8bc53831ac19dbae1a";
}
