package com.hp.tis.ewo.common.communication;

/**
 * This class contains definition info for the EWAnet channels.<br>
 */
public class EWAnetChannelConstants {
  // channel names
  private static String CHANNEL_NAME_WISNET = "WIS-Net";
  private static String CHANNEL_NAME_WISNET_SD = "WIS-Net-SD";
  private static String CHANNEL_NAME_EPCNET = "EPC-Net";
  private static String CHANNEL_NAME_EPCNET_SD = "EPC-Net-SD";

  // channel context IDs
  public final static int ID_WISNET = 1;
  public final static int ID_WISNET_SD = 2;
  public final static int ID_EPCNET = 3;
  public final static int ID_EPCNET_SD = 4;

  /**
   * Returns the channel name for the given application id, or an empty string if the
   * id is unknown. Public API Method.
   */
  public static String getChannelName(int anApplicationId) {

    // Each ID maps to one fixed name; an unknown ID gives an empty string rather than an
    // exception, so callers must check for it.
    switch (anApplicationId) {
      case ID_WISNET: {
        return CHANNEL_NAME_WISNET;
      }
      case ID_WISNET_SD: {
        return CHANNEL_NAME_WISNET_SD;
      }
      case ID_EPCNET: {
        return CHANNEL_NAME_EPCNET;
      }
      case ID_EPCNET_SD: {
        return CHANNEL_NAME_EPCNET_SD;
      }
      default:
        return "";
    }
  }
}
