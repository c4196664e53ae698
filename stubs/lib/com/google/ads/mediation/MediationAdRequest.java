/*
 * Stand-in for the ad SDK's mediation request (an ad service, not rebuilt here): only a parameter
 * type.
 */
package com.google.ads.mediation;

public class MediationAdRequest {
}
