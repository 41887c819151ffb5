/*
 * Gives each endpoint a fixed numeric code; all codes fit in 16 bits, and MAX_ENDPOINT takes the
 * top value, 0xFFFF.
 */
package com.elmetor.android.comm;

/**
 * Contains the endpoints used to communicate between Android and the watch.
 */
public enum Endpoint {
  FIRMWARE(0x0001),
  TIME(0x000b),
  VERSIONS(0x0010),
  PHONE_VERSION(0x0011),
  SYSTEM_MESSAGE(0x0012),
  MUSIC_CONTROL(0x0020),
  PHONE_CONTROL(0x0021),
  APP_MESSAGE(0x0030),
  APP_LIFECYCLE(0x0031),
  APP_CUSTOMIZE(0x0032),
  LOGS(0x07d0),
  PING(0x07d1),
  LOG_DUMP(0x07d2),
  RESET(0x07d3),
  APP(0x07d4),
  MFG(0x07d4),
  APP_LOGS(0x07d6),
  NOTIFICATION(0x0bb8),
  RESOURCE(0xfa0),
  SYS_REG(0x1388),
  FCT_REG(0x1389),
  APP_INSTALL_MANAGER(0x1770),
  RUNKEEPER(0x1b58),
  PUT_BYTES(0xbeef),
  DATA_LOG(0x1A7A),
  CORE_DUMP(0x2328),
  MAX_ENDPOINT(0xFFFF);

  private final int code;

  private Endpoint(int code) {
    this.code = code;
  }

  /**
   * Returns the code set in the constructor, which is in the range 0x0001 to 0xFFFF.
   */
  public int getCode() {
    return code;
  }
}
