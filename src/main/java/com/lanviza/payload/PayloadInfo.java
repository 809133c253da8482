package com.lanviza.payload;

/**
 * Information that goes with an encoded payload. Nothing reads it yet.
 */
public class PayloadInfo {
}
