/*
 * Stand-in for the ad SDK's banner size (an ad service, not rebuilt here): only a parameter type.
 */
package com.google.ads;

public class AdSize {
}
