// Stand-in for NetEase NERTC's engine options; the app passes only null (ConfigIM.configG2).
package com.netease.lava.nertc.sdk;

/**
 * Empty here, while NERTC's own NERtcOption carries engine setting fields.
 */
public class NERtcOption {
}
