/*
 * Holds at most one banner message in static fields, so one screen can leave it for another to
 * show once. A set call overwrites any unread message. consume returns null for a blank message;
 * otherwise it returns the message and resets the slot.
 */
package com.velnotra.switchpasspos;

public final class PendingTopBanner {
  private static String message = "";
  private static boolean success;

  private PendingTopBanner() {
  }

  public static void set(String nextMessage, boolean nextSuccess) {
    message = nextMessage == null ? "" : nextMessage;
    success = nextSuccess;
  }

  public static BannerData consume() {
    if (message.trim().isEmpty()) {
      return null;
    }
    BannerData data = new BannerData(message, success);
    message = "";
    success = false;
    return data;
  }

  public static final class BannerData {
    private final String message;
    private final boolean success;

    private BannerData(String message, boolean success) {
      this.message = message;
      this.success = success;
    }

    public String getMessage() {
      return message;
    }

    public boolean isSuccess() {
      return success;
    }
  }
}
