/*
 * Names the single way tracks are played.
 */
package com.zenmevik.gematakbirremix;

/**
 * How tracks are played: streamed through the app's own AudioService.
 */
enum PlayerType {
    STREAM
}
