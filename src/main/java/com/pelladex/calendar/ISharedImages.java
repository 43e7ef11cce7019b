/*
 * Constants pairing each shared image's registry id with its icon path inside the bundle, for the
 * find, print and snapshot images.
 */
package com.pelladex.calendar;

public interface ISharedImages {

  /**
   * The id of the find image.
   */
  public static final String IMG_FIND_ID = "com.pelladex.calendar.images.find";

  /**
   * Id of the print image; its file is IMG_PRINT_PATH.
   */
  public static final String IMG_PRINT_ID = "com.pelladex.calendar.images.print";

  public static final String IMG_SNAPSHOT_ID = "com.pelladex.calendar.images.snapshot";

  /**
   * The find image.
   */
  public static final String IMG_FIND_PATH = "icons/find.png";

  public static final String IMG_PRINT_PATH = "icons/print.png";

  public static final String IMG_SNAPSHOT_PATH = "icons/snapshot.png";
}
