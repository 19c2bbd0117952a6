// Stand-in for NetEase live player's SDK config (NimPlayerFragment); the app sets nothing on it.
package com.netease.neliveplayer.sdk.model;

public class NESDKConfig {
}
